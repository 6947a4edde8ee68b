/*
 * Sets the uphole and water bottom correction methods through their dialogs in a project named
 * COR. The choices must appear in ProjectDescription.xml and must survive closing and reopening
 * the project. The choose helper drives both dialogs: open from the menu, click a radio button by
 * index, optionally type a velocity, press Okay. A second test covers a too-low water velocity and
 * a cancelled dialog.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.DelayTime.WaterBottomCorrection;

/** Uphole and water bottom correction methods, kept in the project information. */
@Timeout(180)
class DelayTimeCorrectionTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /**
     * radio indexes the dialog's radio buttons in findAll order, and the tests expect index n to
     * give Method.values()[n]. A null velocity leaves the text field alone.
     */
    private void choose(JFrame frame, String menu, Class<? extends java.awt.Window> cls, int radio, String velocity)
            throws Exception
    {
        clickLater(item(frame.getJMenuBar(), menu));
        java.awt.Window dlg = waitWindow(cls);
        onEdt(() -> {
            findAll(dlg, JRadioButton.class).get(radio).doClick();
            if (velocity != null)
                find(dlg, JTextField.class).setText(velocity);
            return null;
        });
        clickLater(button(dlg, "Okay"));
        // Waits until the event thread has handled Okay before callers read the project.
        onEdt(() -> null);
    }

    @Test
    void chosenMethodsAreKeptWithTheProject() throws Exception
    {
        JFrame frame = openFrame(dir, "COR");
        choose(frame, "Select uphole correction method", UpholeCorrectionDialog.class, 1, null);
        choose(frame, "Select water bottom correction method", WaterBottomCorrectionDialog.class, 2, "1600");

        String desc = Files.readString(dir.resolve("home/RefractionProjects/COR.xtref/ProjectDescription.xml"));
        assertTrue(desc.contains("Key=\"UpholeMethod\" Value=\"1\""), desc);
        assertTrue(desc.contains("Key=\"WaterBottomMethod\" Value=\"2\""), desc);
        // The velocity is stored as a double, so 1600 is written as 1600.0.
        assertTrue(desc.contains("Key=\"WaterVelocity\" Value=\"1600.0\""), desc);

        // Closing everything and reopening with openProject reads the values back from disk rather
        // than from the open project.
        disposeAll();
        RefractionStaticsProject p = LauncherFixtures.openProject("COR");
        assertEquals(UpholeCorrection.Method.values()[1], p.getUpholeCorrectionMethod());
        assertEquals(WaterBottomCorrection.Method.values()[2], p.getWaterDepthCorrectionMethod());
        assertEquals(1600.0, p.getWaterVelocity(), 1e-9);
    }

    @Test
    void waterVelocityBelowWaterIsRaisedAndCancelKeepsTheMethod() throws Exception
    {
        JFrame frame = openFrame(dir, "COR");
        choose(frame, "Select water bottom correction method", WaterBottomCorrectionDialog.class, 1, "1200");
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        // 1200 m/s was entered but 1400 is kept, so a velocity below 1400 is raised to it.
        assertEquals(1400.0, p.getWaterVelocity(), 1e-9);

        clickLater(item(frame.getJMenuBar(), "Select water bottom correction method"));
        WaterBottomCorrectionDialog dlg = waitWindow(WaterBottomCorrectionDialog.class);
        // Radio 0 is clicked before Cancel, and after Cancel the method must still be values()[1].
        onEdt(() -> { findAll(dlg, JRadioButton.class).get(0).doClick(); return null; });
        clickLater(button(dlg, "Cancel"));
        onEdt(() -> null);
        assertEquals(WaterBottomCorrection.Method.values()[1], p.getWaterDepthCorrectionMethod());
    }
}
