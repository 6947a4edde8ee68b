/*
 * Starts the desktop application: it finds the directory holding the running code, sets a debug
 * flag from that location, looks for the application jar there or in a dist subdirectory, stores
 * the chosen directory in both launcher and environment settings, then shows the frame the
 * launcher returns.
 */
package qualavo;

import com.SoldeBex.Application.Environment;
import com.BrasaLin.Application.AppLauncher;

import java.io.File;

import javax.swing.JFrame;

public class Qualavo {

    public static void main(String[] args) {
        try {
            // Turns the code source location into a file path, which is the build's classes
            // directory when run from a build, or the jar file itself otherwise.
            File exeFile = new File(Qualavo.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            String sWorkingDir = exeFile.getParentFile().getAbsolutePath();
            System.out.println("exeFile "+exeFile);
            System.out.println("sWorkingDir "+sWorkingDir);
            
            // Determine if this is a debug or run environment;
            if (exeFile.getName().equals("classes")) {
                Environment.setIsDebug(true);
            } else {
                Environment.setIsDebug(false);
            }
            
            // Search for the jar file location.
            File file = new File(sWorkingDir);
            File qualavoJar = new File(file.getAbsoluteFile() + "/Qualavo.jar");
            boolean bFoundJar = qualavoJar.exists();
            if (!bFoundJar) {
                // look for a 'dist' directory under the install directory
                sWorkingDir = sWorkingDir + "/dist";
                file = new File(sWorkingDir);
                qualavoJar = new File(file.getAbsoluteFile() + "/Qualavo.jar");
                bFoundJar = qualavoJar.exists();
            }
            
            // Store the directory in the AppLauncher and Environment.
            AppLauncher.setExecutableDirectory(sWorkingDir);
            Environment.setExecutableDirectory(sWorkingDir);

            JFrame frame = AppLauncher.launch("Northwind Seismic -- Qualavo™ Refraction Statics", args, null);
            // The launcher may return null, and then no window is shown.
            if (frame != null) {
                frame.setVisible(true);
            }
        } catch (Exception ex) {
            // Any failure, such as a malformed location URI, is printed and main returns without
            // showing a window.
            ex.printStackTrace();
        }
    }
}
