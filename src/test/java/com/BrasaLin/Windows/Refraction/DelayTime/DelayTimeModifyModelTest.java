/*
 * Drives the model building window's modify wizard to set the weathering velocity to a constant,
 * then checks the result twice: once in the Receiver and Shot tables of the version's geometry
 * database, and once in the model profile widget after a line is handed to it. Each step needs the
 * one before it, because the wizard must be closed before the database is read.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.TomoFixtures;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Followup;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_ModMethod;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_SelectAttribute;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;

/** Model building window > Modify model (wizard), then the model profile window along the line. */
@Timeout(240)
class DelayTimeModifyModelTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void weatheringVelocitySetToConstantMovesTheRefractorAndTheProfileShowsTheModel() throws Exception
    {
        JFrame frame = openFrame(dir, "MM");
        assignBranches(frame, dir, "1, 1055.0, 2000.0, 1, 30.0, 110.0, 2500.0, 11.84\n");
        // V0 starts at 600, so the later checks against LauncherFixtures.V0 can pass only once the
        // wizard has applied its constant of 800.
        defineV0(frame, 600);

        clickLater(item(frame.getJMenuBar(), "Model building window"));
        DelayTimeModelWidget w = TomoFixtures.showing(DelayTimeModelWidget.class);
        // clickLater is used rather than a click on the event thread, because the button opens the
        // wizard dialog that waitWindow then has to find.
        clickLater(field(w, "m_modButton"));
        SimpleWizardDialog wiz = waitWindow(SimpleWizardDialog.class);
        onEdt(() -> {
            ((JComboBox<?>) field(find(wiz, Page_SelectAttribute.class), "m_combo")).setSelectedIndex(0);
            ((JTextField) field(find(wiz, Page_ModMethod.class), "m_constantText")).setText("800");
            // the wizard's page refresh stops at its (hidden, null) step text before activatePage,
            // so no follow-up is preselected: choose the first one (compute refractor elevations)
            ((JRadioButton) field(find(wiz, Page_Followup.class), "m_rad1")).setSelected(true);
            // The three Next clicks take the wizard through its pages to the end, and the
            // assertFalse below relies on the last click closing it.
            JButton next = field(wiz, "nextButton");
            for (int n = 0; n < 3; n++)
                next.doClick();
            return null;
        });
        // An empty event-thread task lets the wizard's closing be processed before isShowing is
        // read.
        onEdt(() -> null);
        assertFalse(wiz.isShowing());

        // V0 800 everywhere; follow-up: refractor 1 at 100 - 11.84 ms * V0 V1 / sqrt(V1^2 - V0^2) = 90
        File db = dir.resolve("home/RefractionProjects/MM.xtref/Versions/Default/geometry.db").toFile();
        for (String table : new String[] {"Receiver", "Shot"})
        {
            for (double v : column(db, table, "DTA_Velocity_0"))
                assertEquals(LauncherFixtures.V0, v, 1e-6, table);
            for (double z : column(db, table, "DTA_Elevation_1"))
                assertEquals(LauncherFixtures.ELEVATION - LauncherFixtures.H, z, 0.02, table);
        }

        clickLater(item(frame.getJMenuBar(), "Model profile display window"));
        DelayTimeModelProfileWidget pw = TomoFixtures.showing(DelayTimeModelProfileWidget.class);
        // Builds a finished line in world coordinates from (1000, 2000) to (1110, 2000), with
        // Dragging and TinyLine cleared, and passes it to the widget's listener as a user drag
        // would, so the profile is computed without mouse events.
        onEdt(() -> {
            Java2D_UserEventConsumer_Line line = field(pw, "m_profileLineUEC");
            line.Dragging = false;
            line.TinyLine = false;
            line.StartWorldX = 1000; line.StartWorldY = 2000;
            line.EndWorldX = 1110; line.EndWorldY = 2000;
            pw.handleGenericObjectListener(line, null);
            return null;
        });
        DelayTimeModelProfileWidget.StackedComposites sc = field(pw, "m_stackedComposites");
        DelayTimeModelProfileWidget.ProfileLine p = sc.ProfileList.get(0);
        assertTrue(p.Valid);
        // One refractor matches the single branch that was assigned above.
        assertEquals(1, p.NumRefractors);
        // Only every 50th point is sampled: index 0 is the surface layer with V0 at ELEVATION, and
        // index 1 is the refractor with V1 at ELEVATION less H.
        for (int n = 0; n < p.NumPoints; n += 50)
        {
            assertEquals(LauncherFixtures.V0, p.Velocity[0][n], 0.01);
            assertEquals(LauncherFixtures.V1, p.Velocity[1][n], 0.01);
            assertEquals(LauncherFixtures.ELEVATION, p.Elevation[0][n], 0.01);
            assertEquals(LauncherFixtures.ELEVATION - LauncherFixtures.H, p.Elevation[1][n], 0.02);
        }
    }
}
