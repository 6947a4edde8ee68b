/*
 * Opens a project frame without and then with the marker file in the home folder and checks which
 * top-level menus appear and in what order. It then runs items of the GLI and Test menus: the GLI
 * widget must show, and the Test items' console output is captured and searched. A last test makes
 * sure that a new GLI model under a name whose folder already exists is refused, with no model
 * made and the folder kept.
 */
package com.BrasaLin.Windows.Menus;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.TomoFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.MainWinSupport;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.GLI.GliNewModelDialog;
import com.BrasaLin.Windows.Refraction.GLI.GliNewModelLayerSelectionDialog;
import com.BrasaLin.Windows.Refraction.GLI.GliWidget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The GLI and Test menus show only when the home folder holds test.txt; their items open or print what the code says. */
class TomoTestMenusTest
{
    @TempDir Path dir;

    @AfterEach
    void close() throws Exception { disposeAll(); }

    /**
     * Titles are read on the event thread in menu-bar order, so indexOf comparisons reflect
     * left-to-right position.
     */
    static List<String> menus(JFrame f) throws Exception
    {
        return onEdt(() -> {
            List<String> l = new ArrayList<>();
            JMenuBar bar = f.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++)
                l.add(bar.getMenu(i).getText());
            return l;
        });
    }

    @Test
    @Timeout(300)
    void testMenusFollowTestFile() throws Exception
    {
        // The fixture flag is false here and true below, and only the true case may show the GLI
        // and Test menus.
        JFrame plain = openFrame(dir.resolve("a"), false);
        assertFalse(menus(plain).contains("GLI") || menus(plain).contains("Test"), menus(plain).toString());
        disposeAll();

        JFrame frame = openFrame(dir.resolve("b"), true);
        List<String> m = menus(frame);
        assertTrue(m.indexOf("GLI") > m.indexOf("TomoVNS") && m.indexOf("Test") < m.indexOf("Uphole"), m.toString());

        MainWinSupport.menu(frame, "GLI", "GLI Test: DO NOT USE");
        assertTrue(showing(GliWidget.class).isShowing());

        // System.out is swapped for a buffer while the two Test items run and restored in finally,
        // so a failing click cannot leave the stream redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            MainWinSupport.menu(frame, "Test", "Print to console");
            MainWinSupport.menu(frame, "Test", "Test grid code");
            // menu only schedules each click, so an empty event-thread call lets both run before
            // the buffer is read.
            onEdt(() -> null);
        }
        finally
        {
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s.contains("p1.xtref/Data/p1_data.sgy_wcf"), s);
        assertTrue(s.contains("Bottom left:") && s.contains("Top right:"), s);
    }

    @Test
    @Timeout(300)
    void newGliModelUnderAUsedNameIsRefused() throws Exception
    {
        JFrame frame = openFrame(dir, true);
        MainWinSupport.menu(frame, "GLI", "GLI Test: DO NOT USE");
        GliWidget w = showing(GliWidget.class);
        // A Line1/Elevation_0 folder under the GLI projects path is made before New model, so the
        // name Line1 is already taken on disk.
        File saved = new File(RefractionStaticsProject.singleton().gliProjectsPath(), "Line1");
        assertTrue(new File(saved, "Elevation_0").mkdirs());

        clickLater(button(w, "New model"));
        // press and type reach dialog controls by their private names: OK accepts the layer
        // selection, then Line1 is typed and the create button pressed.
        press(showing(GliNewModelLayerSelectionDialog.class), "m_btnOK");
        GliNewModelDialog d = showing(GliNewModelDialog.class);
        type(d, "m_txtName", "Line1");
        press(d, "m_btnCreateGli");
        JOptionPane p = showing(JOptionPane.class);
        assertEquals("Model with that name already exists", p.getMessage());
        answerOption("OK");
        onEdt(() -> null);
        // After the refusal the project must hold no GLI model, and the existing folder must
        // remain.
        assertNull(RefractionStaticsProject.singleton().getGliModel(), "a second model was made under a used name");
        assertTrue(new File(saved, "Elevation_0").isDirectory());
    }
}
