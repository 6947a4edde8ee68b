/*
 * Builds velocity models from interactive picks. A map click picks a location, mouse events fed
 * straight into the delay-time consumer draw the direct-wave and head-wave segments, and the
 * picked model seeds a new 3D Eikonal model and then a new VNS model from the same window. Both
 * menus share one interactive widget, so one set of picks serves both creations. A short test
 * checks that clicking the same point twice adds only one point.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.TomoFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.MainWinSupport;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_DelayTimeModel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventDataWrapper;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventOrigin;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.NewTomoVNSDialog;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.TomoVNSWidget;

import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Interactive model building, from the Tomography and the TomoVNS menu: a location picked on the map,
 * the two first-arrival segments of the gather drawn with the mouse, and a new model made from them.
 */
class TomoInteractiveModelTest
{
    @TempDir Path dir;

    @AfterEach
    void close() throws Exception { disposeAll(); }

    /**
     * Builds an event that the consumer reads in world units, x as offset in m and t as time in
     * ms, with a left-button MouseEvent whose click count tells a single click from a double
     * click.
     */
    static void mouse(Java2D_UserEventConsumer_DelayTimeModel c, Java2D_UserEventOrigin o, double x, double t, int clicks)
    {
        Java2D_UserEventDataWrapper d = new Java2D_UserEventDataWrapper();
        d.UserEventOrigin = o;
        d.WorldX = x;
        d.WorldY = t;
        // The JPanel only serves as the event's source; the screen position is zero because the
        // world position is set on the wrapper.
        d.InputMouseEvent = new MouseEvent(new JPanel(), MouseEvent.MOUSE_PRESSED, 0L, 0, 0, 0, clicks, false, MouseEvent.BUTTON1);
        c.handleUserEvent(d);
    }

    /** Picks the location at Easting 1055 and draws the model's direct and head-wave segments. */
    static TomoInteractiveModelWidget_DT pickLocation() throws Exception
    {
        TomoInteractiveModelWidget_DT w = showing(TomoInteractiveModelWidget_DT.class);
        Java2D_UserEventConsumer_ButtonPressed click = field(w, "m_leftClickUEC");
        // Puts the left click at Easting 1055, Northing 2000, the model's centre, before
        // handleMapClick reads it as if the map had been clicked there.
        click.WorldX = 1055;
        click.WorldY = 2000;
        onEdt(() -> { w.handleMapClick(); return null; });
        Java2D_UserEventConsumer_DelayTimeModel dt = field(w, "m_delaytimeUEC");
        // intercept time (ms) of the head wave, crossover offset and time; velocities in m/ms
        double ti = 2 * 10 * Math.sqrt(1 - (0.8 / 2.5) * (0.8 / 2.5)) / 0.8;
        // Crossover at 23.69 / (1.25 − 0.4) ≈ 27.87 m and 27.87 / 0.8 ≈ 34.84 ms; at 100 m the
        // head wave arrives at 40 + 23.69 ≈ 63.69 ms.
        double xc = ti / (1 / 0.8 - 1 / 2.5), tc = xc / 0.8, t100 = 100 / 2.5 + ti;
        onEdt(() -> {
            // Each point is a move followed by a press at the same place; the last press, with
            // click count 2, ends the drawing after the crossover point and the 100 m point.
            mouse(dt, Java2D_UserEventOrigin.MouseMoved, xc, tc, 0);
            mouse(dt, Java2D_UserEventOrigin.MousePressed, xc, tc, 1);
            mouse(dt, Java2D_UserEventOrigin.MouseMoved, 100, t100, 0);
            mouse(dt, Java2D_UserEventOrigin.MousePressed, 100, t100, 1);
            mouse(dt, Java2D_UserEventOrigin.MousePressed, 100, t100, 2);
            return null;
        });
        // Exactly one valid pick shows that the double click stored the drawn model once.
        assertEquals(1, RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection().numValid());
        return w;
    }

    /** A second click on the point just picked, without a mouse move between, adds no pick. */
    @Test
    void secondClickOnPickedPointAddsNoPick() throws Exception
    {
        // A bare consumer with no window is enough here, since only its points are counted.
        Java2D_UserEventConsumer_DelayTimeModel dt = new Java2D_UserEventConsumer_DelayTimeModel();
        onEdt(() -> {
            mouse(dt, Java2D_UserEventOrigin.MouseMoved, 100, 125, 0);
            mouse(dt, Java2D_UserEventOrigin.MousePressed, 100, 125, 1);
            // The second press follows with no MouseMoved in between, at the same 100 m and 125
            // ms.
            mouse(dt, Java2D_UserEventOrigin.MousePressed, 100, 125, 1);
            return null;
        });
        assertEquals(1, dt.numPoints());
    }

    @Test
    @Timeout(300)
    void newModelsFromInteractivePicks() throws Exception
    {
        JFrame frame = openFrame(dir, false);
        MainWinSupport.menu(frame, "Tomography", "Interactive model building");
        TomoInteractiveModelWidget_DT w = pickLocation();

        press(w, "m_btnCreateTomo");
        TomoLayerNewModelDialog d = showing(TomoLayerNewModelDialog.class);
        type(d, "m_txtSizeHorz", "10");
        type(d, "m_txtSizeVert", "2");
        type(d, "m_txtDepth", "30");
        type(d, "m_txtName", "imb");
        press(d, "m_btnCreate");
        TomoEikonal3DWidget tomo = showing(TomoEikonal3DWidget.class);
        waitFor(() -> RefractionStaticsProject.singleton().getEikonal3D() != null);
        TomoEikonal3D m = RefractionStaticsProject.singleton().getEikonal3D();
        assertEquals("imb", m.name());
        assertTrue(tomo.isShowing());
        // Velocity 2 m and 26 m below the 100 m surface at the model's centre
        m.setWorldLocation(1055, 2000, 98, true, true);
        assertEquals(800, 1000 / m.SlownessAtWorld, 40);
        // Elevation 74 is 26 m down, below the 10 m interface, where about 2500 m/s is expected
        // within 150 m/s.
        m.setWorldLocation(1055, 2000, 74, true, true);
        assertEquals(2500, 1000 / m.SlownessAtWorld, 150);

        MainWinSupport.menu(frame, "TomoVNS", "Interactive model building");
        TomoInteractiveModelWidget_DT w2 = showing(TomoInteractiveModelWidget_DT.class);
        // Both menus bring up one widget instance, so the location and pick made above are still
        // there for the VNS model.
        assertSame(w, w2);
        press(w2, "m_btnCreateTomoVNS");
        NewTomoVNSDialog vd = showing(NewTomoVNSDialog.class);
        type(vd, "m_txtSizeHorz", "10");
        // The VNS dialog takes separate node heights for the top and the bottom of the model, here
        // 2 m and 4 m.
        type(vd, "m_txtSizeVertTop", "2");
        type(vd, "m_txtSizeVertBottom", "4");
        type(vd, "m_txtDepth", "30");
        type(vd, "m_txtName", "imbv");
        press(vd, "m_btnCreate");
        showing(TomoVNSWidget.class);
        waitFor(() -> RefractionStaticsProject.singleton().getTomo_VNS() != null);
        Tomo_VNS v = RefractionStaticsProject.singleton().getTomo_VNS();
        assertEquals("imbv", v.name());
    }
}
