/*
 * Prepares the process for the Echos tests. release() reads the two required environment variables
 * and fails at once if either is missing, and libraryFile builds the release-specific library path
 * from that value. programFolderWithLibrary compiles the C source with gcc into that path and then
 * points AppLauncher at the folder. forget() clears the static XtEchos state between tests, and
 * setUser swaps the EchosUser preference, handing back the old value so a test can restore it.
 */
package com.BrasaLin.Echos;

import com.BrasaLin.Application.AppLauncher;
import com.SoldeBex.Shared.SharedApplicationData;

import java.io.File;
import java.nio.file.Path;

/**
 * Test setup for the Echos jobs. The Echos settings (PDGM_PATH, PG_RELEASE_BRAND) come from the
 * environment, which the build sets for the tests; the library that XtEchos.initialize loads is the
 * stand-in stubs/echos/libXtEchos.c, compiled here with gcc into <program folder>/lib.
 */
public final class HostEchos
{
    private HostEchos() {}

    /** The release the settings name (the build sets 18). */
    public static String release()
    {
        String r = System.getenv("PG_RELEASE_BRAND");
        // Both variables are checked although only PG_RELEASE_BRAND is returned, so every test
        // stops here with one clear message rather than failing later inside XtEchos.
        if (r == null || System.getenv("PDGM_PATH") == null)
            throw new IllegalStateException("PDGM_PATH and PG_RELEASE_BRAND must be set for the Echos tests");
        return r;
    }

    /** The library path XtEchos.initialize looks for under program folder dir. */
    public static File libraryFile(Path dir)
    {
        // Example: with release "18" the path is dir/lib/libXtEchos_18.so.
        return dir.resolve("lib/libXtEchos_" + release() + ".so").toFile();
    }

    /**
     * Makes dir the program folder (as Qualavo.main does) and builds the stand-in library into
     * dir/lib. Returns the library file.
     */
    public static File programFolderWithLibrary(Path dir) throws Exception
    {
        File lib = libraryFile(dir);
        // The output directory must exist before gcc writes into it; mkdirs returning false for an
        // existing folder is ignored.
        lib.getParentFile().mkdirs();
        Process p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib.getPath(),
                new File("stubs/echos/libXtEchos.c").getAbsolutePath()).inheritIO().start();
        // waitFor blocks until gcc exits; on a nonzero exit code the folder is never handed to
        // AppLauncher.
        if (p.waitFor() != 0)
            throw new IllegalStateException("gcc failed");
        AppLauncher.setExecutableDirectory(dir.toString());
        return lib;
    }

    /**
     * XtEchos keeps its state for the whole process (one start per run of the program); tests
     * sharing a JVM forget it so that each starts Echos afresh.
     */
    public static void forget()
    {
        XtEchos.ParadigmEnvironment = null;
        XtEchos._lastInitializeError = null;
        XtEchos._unsatisfiedLinkError = null;
        XtEchos._bLoadEposLibraryOK = false;
        XtEchos._bInitializeParadigmEnvironmentOK = false;
    }

    /** Sets the EchosUser preference; returns the one it replaces (to put back after the test). */
    public static String setUser(String user)
    {
        String old = SharedApplicationData.singleton().getEchosUser();
        SharedApplicationData.singleton().setEchosUser(user);
        return old;
    }
}
