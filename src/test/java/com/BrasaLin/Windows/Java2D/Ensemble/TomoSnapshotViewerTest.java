/*
 * Writes blank PNGs into two version folders under the project's SnapshotVersions directory: shot
 * images for IDs 1000 and 1002 in a, and receiver images in b. The receiver images are named with
 * the ReceiverIDs of receiver rows 3 and 7. It then opens the ensemble snapshot viewer and tracks
 * the ID field while stepping right, switching to version b, stepping past the last image and
 * moving the slider back to 0. Each run gets a fresh temp directory, and all windows are disposed
 * afterwards.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.TomoFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.MainWinSupport;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** QC > Ensemble snapshot viewer over a version of Shot_<id>.png and one of Rec_<id>.png images. */
class TomoSnapshotViewerTest
{
    @TempDir Path dir;

    @AfterEach
    void close() throws Exception { disposeAll(); }

    @Test
    @Timeout(300)
    void stepsThroughShotAndReceiverImages() throws Exception
    {
        JFrame frame = openFrame(dir, false);
        File root = new File(MainWinSupport.projectDir("p1"), "SnapshotVersions");
        // Pixel content is not checked, so one blank 40 by 30 image serves for every file name.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        new File(root, "a").mkdirs();
        new File(root, "b").mkdirs();
        for (int id : new int[] {1000, 1002})
            ImageIO.write(img, "png", new File(root, "a/Shot_" + id + ".png"));
        Table_Abstract rec = RefractionStaticsProject.singleton().receiverTable();
        // The IDs are read from the receiver table so the Rec_ file names match real receivers.
        int r3 = rec.getInt(3, rec.column_indexOfColumn("ReceiverID")), r7 = rec.getInt(7, rec.column_indexOfColumn("ReceiverID"));
        for (int id : new int[] {r3, r7})
            ImageIO.write(img, "png", new File(root, "b/Rec_" + id + ".png"));

        MainWinSupport.menu(frame, "QC", "Ensemble snapshot viewer");
        Java2D_EnsembleSnapshotViewerWidget w = showing(Java2D_EnsembleSnapshotViewerWidget.class);
        JTextField id = field(w, "m_idText");
        // The viewer opens on the lowest shot ID in version a.
        assertEquals("1000", onEdt(id::getText));
        press(w, "m_manualRightButton");
        assertEquals("1002", onEdt(id::getText));

        // choosing version b in the combo loads its receiver images
        ComboStringListWrapper versions = field(w, "m_versionCombo");
        onEdt(() -> { versions.setSelectedItem("b"); return null; });
        assertEquals(Integer.toString(r3), onEdt(id::getText));
        press(w, "m_manualRightButton");
        assertEquals(Integer.toString(r7), onEdt(id::getText));

        // stepping past the last image clears the view; the slider then still loads an image
        press(w, "m_manualRightButton");
        // Past the last image the ID field is empty rather than wrapping around.
        assertEquals("", onEdt(id::getText));
        JSlider slider = field(w, "m_slider");
        // Slider position 0 goes back to the first receiver image.
        onEdt(() -> { slider.setValue(0); return null; });
        assertEquals(Integer.toString(r3), onEdt(id::getText));
    }
}
