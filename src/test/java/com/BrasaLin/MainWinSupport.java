package com.BrasaLin;

import static com.BrasaLin.LauncherGui.*;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.BrasaLin.Application.AppLauncher;
import com.SoldeBex.Shared.SharedApplicationData;

/** Main-window helpers: open a SEG-Y project's frame as the launcher does, work its menus and message boxes. */
public final class MainWinSupport
{
    private MainWinSupport() {}

    /** Imports a SEG-Y project `name` under dir and opens it through AppLauncher.openProject; returns the frame. */
    public static JFrame openFrame(Path dir, String name) throws Exception
    {
        LauncherFixtures.createSegyProject(dir, name);
        SharedApplicationData.singleton().LaunchCodes.put("ProjectName", name);
        LauncherFixtures.resetProjectSingleton();
        FutureTask<JFrame> run = async(() -> AppLauncher.openProject(name, null));
        JFrame frame = run.get(150, TimeUnit.SECONDS);
        if (frame == null)
            throw new AssertionError("no project window");
        onEdt(() -> null);
        return frame;
    }

    /** Clicks the menu item at path (menu, [submenu,] item) later on the event thread, once its menu is enabled. */
    public static void menu(JFrame frame, String... path)
    {
        JMenuBar bar = frame.getJMenuBar();
        JMenu top = null;
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (path[0].equals(bar.getMenu(i).getText()))
                top = bar.getMenu(i);
        JMenuItem cur = top;
        for (int k = 1; k < path.length && cur != null; k++)
        {
            JMenuItem next = null;
            for (Component c : ((JMenu) cur).getMenuComponents())
                if (c instanceof JMenuItem && path[k].equals(((JMenuItem) c).getText()))
                    next = (JMenuItem) c;
            cur = next;
        }
        if (cur == null)
            throw new AssertionError("no menu item " + String.join(" > ", path));
        // A running job disables the top menus until it ends and reselects its tab; a user clicks only after that.
        long end = System.currentTimeMillis() + 60000;
        while (!top.isEnabled() && System.currentTimeMillis() < end)
            LockSupport.parkNanos(100_000_000L);
        clickLater(cur);
    }

    /** Runs a call that may open a modal window on the event thread, without waiting for it. */
    public static FutureTask<Object> edtLater(Runnable r)
    {
        return async(() -> onEdt(() -> { r.run(); return null; }));
    }

    /** Waits for a showing message/option box, presses its button `text`, returns its message. */
    public static String answer(String text) throws Exception
    {
        Window w = waitWindow(JDialog.class, d -> find(d, JOptionPane.class) != null);
        Object msg = find(w, JOptionPane.class).getMessage();
        SwingUtilities.invokeLater(button(w, text)::doClick);
        long end = System.currentTimeMillis() + 30000;
        while (w.isShowing() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return String.valueOf(msg);
    }

    /** The project folder of project `name` in the current home folder. */
    public static File projectDir(String name)
    {
        return new File(SharedApplicationData.staticsProjectPath(), name + ".xtref");
    }
}
