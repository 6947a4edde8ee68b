package com.BrasaLin.Windows.Refraction.DelayTime;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.TomoFixtures;
import com.BrasaLin.Windows.Refraction.ElevationStaticsDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Final;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Intermediate;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Name;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;

/** Job 8: DelayTime > Model building window: statics wizard, elevation statics, SEG-Y model, profiles. */
@Timeout(300)
class DelayTimeModelStaticsTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /** Goes through the statics wizard: name, both datums at elevation 90 (the refractor), replacement 2500. */
    static void staticsWizard(DelayTimeModelWidget w, String name) throws Exception
    {
        clickLater(field(w, "m_staticsButton"));
        SimpleWizardDialog wiz = waitWindow(SimpleWizardDialog.class);
        onEdt(() -> {
            ((JTextField) field(find(wiz, Page_Static_Name.class), "m_txt")).setText(name);
            ((JTextField) field(find(wiz, Page_Static_Intermediate.class), "m_fixedElevText")).setText("90");
            Page_Static_Final fin = find(wiz, Page_Static_Final.class);
            ((JTextField) field(fin, "m_fixedElevText")).setText("90");
            ((JTextField) field(fin, "m_repVelText")).setText("2500");
            JButton next = field(wiz, "nextButton");
            for (int n = 0; n < 5; n++)
                next.doClick();
            return null;
        });
        onEdt(() -> null);
        assertFalse(wiz.isShowing());
    }

    @Test
    void staticsElevationStaticsAndSegyModelFollowTheLayeredModel() throws Exception
    {
        JFrame frame = DelayTimeStackPickerTest.analysed(dir);
        defineV0(frame, LauncherFixtures.V0);
        clickLater(item(frame.getJMenuBar(), "Model building window"));
        DelayTimeModelWidget w = TomoFixtures.showing(DelayTimeModelWidget.class);
        staticsWizard(w, "DTM");

        File db = dir.resolve("home/RefractionProjects/p1.xtref/Versions/Default/geometry.db").toFile();
        // surface (100) down to the refractor (90) through 10 m of 800 m/s: -12.5 ms
        for (String table : new String[] {"Receiver", "Shot"})
            for (double s : column(db, table, "STATICS_DTM"))
                assertEquals(-1000 * LauncherFixtures.H / LauncherFixtures.V0, s, 0.1, table);

        clickLater(field(w, "m_staticsElevButton"));
        ElevationStaticsDialog el = waitWindow(ElevationStaticsDialog.class);
        onEdt(() -> {
            ((JTextField) field(el, "m_txtStaticsField")).setText("ELV");
            ((JTextField) field(el, "m_txtFinalDatum")).setText("90");
            ((JTextField) field(el, "m_txtRepVel")).setText("1000");
            return null;
        });
        clickLater(field(el, "m_btnOK"));
        onEdt(() -> null);
        for (double s : column(db, "Receiver", "STATICS_ELV"))
            assertEquals(-10.0, s, 1e-3);
        if (el.isShowing())
            clickLater(field(el, "m_btnCancel"));

        Jobs jobs = new Jobs();
        int before = jobs.count();
        onEdt(() -> { ((JButton) field(w, "m_btnSegyExport")).doClick(); return null; });
        jobs.await(before);
        File segy = dir.resolve("home/RefractionProjects/p1.xtref/DelayTimeVelocity.segy").toFile();
        assertTrue(segy.length() > 3600, segy.toString());

        clickLater(item(frame.getJMenuBar(), "Model profile display window"));
        assertNotNull(TomoFixtures.showing(DelayTimeModelProfileWidget.class));
    }
}
