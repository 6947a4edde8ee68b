/*
 * Runs the marine 2D SEG-Y import end to end. A background task runs
 * AppLauncher.importSegyMarine2D while the test thread fills the wizard's name, file and
 * dictionary pages with the static helpers of LauncherSegyImportTest. It then checks the returned
 * frame and the written project folder, and reads the geometry straight from the project's HSQLDB
 * file database.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.Application.LauncherSegyImportTest.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Windows.Wizard.ImportWizardDialog;

/** A new project from marine 2D SEG-Y files (HSQLDB geometry), opened in the same run. */
@Timeout(180)
class LauncherMarineImportTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void marineWizardImportsAndOpensTheProject() throws Exception
    {
        String home = LauncherFixtures.setHome(dir);
        LauncherFixtures.resetProjectSingleton();
        String sgy = LauncherFixtures.writeSegy(dir, "sea", LauncherFixtures.writeDictionary(dir));

        // The launcher call returns only once the project window exists, so it runs off the test
        // thread, leaving that thread free to fill the wizard meanwhile.
        FutureTask<JFrame> run = async(() -> AppLauncher.importSegyMarine2D(null));
        ImportWizardDialog wiz = waitWindow(ImportWizardDialog.class);
        fillName(wiz, "Sea2D");
        fillFiles(wiz, sgy);
        fillNewDictionary(wiz, dir);

        JFrame frame = run.get(150, TimeUnit.SECONDS);
        assertNotNull(frame, "no project window");
        assertTrue(frame.getTitle().contains("Project: Sea2D"), frame.getTitle());
        File proj = new File(home, "RefractionProjects/Sea2D.xtref");
        assertTrue(Files.readString(proj.toPath().resolve("ProjectDescription.xml")).contains("Value=\"HSQLDB\""));
        // This project keeps its geometry in HSQLDB, not in the sqlite file that count(File, ...)
        // opens, so the JDBC URL is built here and passed to the other overload.
        String url = "jdbc:hsqldb:file:" + proj + "/Versions/Default/geometry.db";
        try
        {
            assertEquals(3, count(url, "Shot"));
            // receivers are binned along the fitted line on the 25 m grid of Meters: 0..110 m gives 5 bins
            assertEquals(5, count(url, "Receiver"));
        }
        finally
        {
            // SHUTDOWN closes the HSQLDB file database and releases its files so the temporary
            // folder can be removed; being in finally, it also runs after a failed count.
            DriverManager.getConnection(url).createStatement().execute("SHUTDOWN");
        }
    }
}
