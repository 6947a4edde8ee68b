/*
 * Compiles the stub plug-in and packs it as a jar in the plugins folder next to the program
 * classes, then copies that jar under an unknown name. After reloading the plug-in list, it checks
 * that only the known name gets a launcher button. The button must return ImportPlugin, and
 * importPlugin must load the class through PluginClassLoader and open a four-page wizard. On the
 * files page the stub rejects the chosen file and the page refuses Next. Cancel must then leave no
 * project, and files made outside the temporary folder are deleted afterwards.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Windows.Refraction.Import.Page_PluginWiz_Files;
import com.BrasaLin.Windows.Wizard.ImportWizardDialog;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;
import com.SoldeBex.Plugins.PluginClassLoader;
import com.SoldeBex.Plugins.PluginManager;

/**
 * A plug-in jar in the program's plugins folder gets a launcher button when its name is one the
 * launcher knows; the button loads it and opens its import wizard. The plug-in is the plain
 * stand-in stubs/plugin/stubplugin/OmegaPlugin.java, built here into plugins/Qualavo_Omega.jar.
 */
@Timeout(120)
class HostPluginTest
{
    @TempDir
    Path dir;
    /**
     * Files created outside the temporary folder, in creation order.
     */
    List<File> made = new ArrayList<>();

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
        // Deleted in reverse order, so the jars are removed before the plugins folder, which must
        // be empty to delete.
        for (int i = made.size() - 1; i >= 0; i--)
            made.get(i).delete();
    }

    @Test
    void knownPluginJarGetsAButtonThatOpensItsImportWizard() throws Exception
    {
        String home = LauncherFixtures.setHome(dir);
        // The program classes folder is located from PluginManager's code source; the plugins
        // folder is its sibling.
        File classes = new File(PluginManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File plugins = new File(classes.getParentFile(), "plugins");
        // The folder is recorded only if this test created it, so a folder that already existed is
        // left in place.
        if (plugins.mkdirs())
            made.add(plugins);
        made.add(buildStandInJar(new File(plugins, "Qualavo_Omega.jar"), classes));
        File other = new File(plugins, "Unknown_Tool.jar");
        // Unknown_Tool.jar has the same bytes as the known jar, so only its name decides whether
        // it gets a button.
        Files.copy(new File(plugins, "Qualavo_Omega.jar").toPath(), other.toPath());
        made.add(other);

        // The list is reloaded after the jars are written, and both names must appear in it.
        PluginManager.singleton().loadList();
        assertTrue(PluginManager.singleton().getPluginList().containsAll(List.of("Qualavo_Omega", "Unknown_Tool")));

        FutureTask<WhichWizardDialog> pick = async(() -> new WhichWizardDialog("t"));
        WhichWizardDialog launcher = waitWindow(WhichWizardDialog.class);
        // Exactly one button may mention DIO or Unknown, so the unknown jar must get no button at
        // all.
        assertEquals(1, findAll(launcher, AbstractButton.class).stream()
                .filter(b -> b.getText().contains("DIO") || b.getText().contains("Unknown")).count());
        clickLater(button(launcher, "Create a new project based on DIO files (SLB/Omega)"));
        assertEquals(WhichWizardDialog.Function.ImportPlugin, pick.get(30, TimeUnit.SECONDS).WhichFunction);

        FutureTask<?> run = async(() -> AppLauncher.importPlugin(null));
        ImportWizardDialog wiz = waitWindow(ImportWizardDialog.class);
        Object plugin = PluginManager.singleton().currentPlugin();
        assertEquals("stubplugin.OmegaPlugin", plugin.getClass().getName());
        assertInstanceOf(PluginClassLoader.class, plugin.getClass().getClassLoader(), "not loaded from the jar");
        List<SimpleWizardDialog.Page> pages = field(wiz, "pages");
        List<String> kinds = new ArrayList<>();
        for (SimpleWizardDialog.Page p : pages)
            kinds.add(p.component.getClass().getSimpleName());
        assertEquals(List.of("Page_SegyWiz_Name", "Page_SegyWiz_Compression", "Page_PluginWiz_Files",
                "Page_PluginWiz_LineNumber"), kinds);

        // On the files page the plug-in judges each file; the stand-in accepts none.
        Page_PluginWiz_Files files = (Page_PluginWiz_Files) pages.get(2).component;
        File input = dir.resolve("line1.dio").toFile();
        // 64 zero bytes serve as an input file that the stub plug-in rejects.
        Files.write(input.toPath(), new byte[64]);
        // The add-files button is reached through two private field names: the files widget on the
        // page, then its button.
        clickLater(field(field(files, "m_filesWidget"), "m_addFilesButton"));
        answerChooser(input);
        JDialog refused = waitWindow(JDialog.class, d -> find(d, JOptionPane.class) != null);
        assertEquals(input.getPath() + " is not a valid input file", find(refused, JOptionPane.class).getMessage());
        clickLater(button(refused, "OK"));
        // An empty event-thread task lets pending Swing events run before the test polls.
        onEdt(() -> null);
        // Waits at most 10 s, polling every 100 ms, for the message dialog to close.
        for (int i = 0; i < 100 && refused.isShowing(); i++)
            Thread.sleep(100);
        assertEquals("Please select at least one valid file to import", ((JLabel) field(files, "m_label")).getText());
        assertFalse(files.okayToGoToNextPage());

        clickLater((JButton) field(wiz, "cancelButton"));
        assertNull(run.get(30, TimeUnit.SECONDS));
        assertEquals(0, new File(home, "RefractionProjects").list().length);
    }

    /** Compiles the stand-in plug-in against the program's classes and packs it as jar. */
    static File buildStandInJar(File jar, File classes) throws Exception
    {
        File out = Files.createTempDirectory("plugin").toFile();
        // Passing null streams uses the default input, output and error streams. The source path
        // is relative, so the test must run from the folder that contains stubs, and -cp lets the
        // plug-in compile against program types.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), "-cp",
                classes.getPath(), "stubs/plugin/stubplugin/OmegaPlugin.java");
        assertEquals(0, rc, "stand-in plug-in did not compile");
        File cls = new File(out, "stubplugin/OmegaPlugin.class");
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar)))
        {
            // The entry name matches the package path, so the loader can find
            // stubplugin.OmegaPlugin in the jar.
            j.putNextEntry(new JarEntry("stubplugin/OmegaPlugin.class"));
            j.write(Files.readAllBytes(cls.toPath()));
            j.closeEntry();
        }
        // The class file, its package folder and the temporary folder are deleted in this order
        // because File.delete fails on a non-empty folder.
        cls.delete();
        cls.getParentFile().delete();
        out.delete();
        return jar;
    }
}
