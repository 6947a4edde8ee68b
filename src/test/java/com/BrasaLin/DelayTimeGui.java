/*
 * Shared GUI steps for the DelayTime and P-SV tests: open a pick project in the launcher, run menu
 * commands, answer the option panes they raise and read results from the project's sqlite
 * database. A test opens a frame with openFrame, drives commands such as assignBranches or
 * defineV0, and waits on a Jobs counter for background jobs to end. Modal windows are pressed with
 * clickLater, and each answer first waits for its window, so answers must come in the order the
 * windows appear.
 */
package com.BrasaLin;

import static com.BrasaLin.LauncherGui.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import com.BrasaLin.Application.AppLauncher;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Refraction.DelayTime.WeatherVelocity_DefineUsingSliceWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentDialog;
import com.BrasaLin.Windows.Shared.VerboseOptionDialog;
import com.SoldeBex.Shared.Messenger;

/** Helpers for the DelayTime / P-SV menu tests: menu items, option panes and jobs of the Job widget. */
public final class DelayTimeGui
{
    private DelayTimeGui() {}

    /**
     * Makes the pick project `name` of the layered model (LauncherFixtures) under dir and opens it
     * as AppLauncher.openProject does, answering "No" to the first-open branch question.
     */
    public static JFrame openFrame(Path dir, String name) throws Exception
    {
        // The fixtures write the project files without opening the project, so the open that
        // follows is a first open.
        LauncherFixtures.createPickProject(dir, name);
        return openExisting(name);
    }

    /** Opens the made (never opened) project `name` of the current home folder. */
    public static JFrame openExisting(String name) throws Exception
    {
        LauncherFixtures.resetProjectSingleton();
        // openProject returns only with the frame, so it runs on a background task while this
        // thread answers the branch question raised during the open.
        FutureTask<JFrame> run = async(() -> AppLauncher.openProject(name, null));
        answer("branch assignment dialog now", "No");
        JFrame frame = run.get(120, TimeUnit.SECONDS);
        // A null frame means the launcher returned without a project window.
        if (frame == null)
            throw new AssertionError("no project window");
        return frame;
    }

    /**
     * DelayTime > Branch assignment - use picks: imports the CSV text (id, x, y, branch, min offset,
     * max offset, velocity, delay time) with "Import CSV", applies it, lets it interpolate the
     * fields and kills no picks; closes the suggestion that follows.
     */
    public static void assignBranches(JFrame frame, Path dir, String csv) throws Exception
    {
        File f = dir.resolve("branch.csv").toFile();
        // The CSV is written into the test folder so the chooser can be answered with it.
        Files.writeString(f.toPath(), csv);
        clickLater(item(frame.getJMenuBar(), "Branch assignment - use picks"));
        BranchAssignmentDialog dlg = waitWindow(BranchAssignmentDialog.class);
        clickLater(button(dlg, "Import CSV"));
        answerChooser(f);
        // Flushes the EDT so the CSV import is done before Apply is clicked.
        onEdt(() -> null);
        clickLater(button(dlg, "Apply changes"));
        // The answers follow the order in which the windows appear: interpolation first, then the
        // kill question.
        answer("interpolate the defined fields", "Yes");
        answer("kill picks", "No");
        press(VerboseOptionDialog.class, "Not now");
    }

    /**
     * DelayTime > Define weathering velocity: drags a profile on the map, types the velocity
     * (Return) and exports it with both confirmations (DTA_Velocity_0, then refractor elevations).
     */
    public static void defineV0(JFrame frame, double v0) throws Exception
    {
        clickLater(item(frame.getJMenuBar(), "Define weathering velocity"));
        WeatherVelocity_DefineUsingSliceWidget w = TomoFixtures.showing(WeatherVelocity_DefineUsingSliceWidget.class);
        onEdt(() -> {
            Java2D_UserEventConsumer_Line line = field(w, "m_lineUEC");
            // Makes a finished drag from (1055, 2000) to (1105, 2000), a horizontal profile 50
            // world units long; handing it to the widget's listener acts like the user's drag.
            line.Dragging = false;
            line.StartWorldX = 1055; line.StartWorldY = 2000;
            line.EndWorldX = 1105; line.EndWorldY = 2000;
            w.handleGenericObjectListener(line, null);
            // The slider's text field is private; postActionEvent acts like pressing Return in it.
            JTextField t = field(field(w, "m_slider"), "m_valueTextField");
            t.setText(String.valueOf(v0));
            t.postActionEvent();
            return null;
        });
        // Queued because the export raises modal confirmations, answered below in the order they
        // appear.
        clickLater(field(w, "m_exportButton"));
        answer("Okay to overwrite contents of DTA_Velocity_0", "OK");
        answer("Update the refractor elevations now", "OK");
        // Flushes the EDT so the export's work queued there has run before the test reads the
        // results.
        onEdt(() -> null);
    }

    /** The values of one column of a table of a project's sqlite database, in row order. */
    public static List<Double> column(File db, String table, String col) throws Exception
    {
        List<Double> out = new ArrayList<>();
        // The table and column names are pasted into the SQL, so they must be plain names; each
        // value is read as a double.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = c.createStatement().executeQuery("SELECT " + col + " FROM " + table))
        {
            while (rs.next())
                out.add(rs.getDouble(1));
        }
        return out;
    }

    /** The menu item of the bar whose text starts with text (searched through submenus). */
    public static JMenuItem item(JMenuBar bar, String text)
    {
        // Depth-first through each menu in bar order, with prefix matching, so the first item
        // whose text starts with text wins.
        for (int i = 0; i < bar.getMenuCount(); i++)
        {
            JMenuItem r = item(bar.getMenu(i), text);
            if (r != null)
                return r;
        }
        // Throws rather than returning null, so a missing item fails with its text.
        throw new AssertionError("no menu item " + text);
    }

    private static JMenuItem item(JMenuItem m, String text)
    {
        // getItem gives null for separators, which are skipped this way.
        if (m == null)
            return null;
        if (m.getText() != null && m.getText().startsWith(text))
            return m;
        if (m instanceof JMenu)
            for (int i = 0; i < ((JMenu) m).getItemCount(); i++)
            {
                JMenuItem r = item(((JMenu) m).getItem(i), text);
                if (r != null)
                    return r;
            }
        return null;
    }

    /** Waits for a showing option pane whose message contains part and presses its button; returns the message. */
    public static String answer(String part, String buttonText) throws Exception
    {
        // The predicate skips any window without an option pane, and any whose message lacks part.
        Window w = waitWindow(Window.class, x -> {
            JOptionPane p = find(x, JOptionPane.class);
            return p != null && String.valueOf(p.getMessage()).contains(part);
        });
        // The message is read before the click, while the pane is still showing.
        String msg = String.valueOf(find(w, JOptionPane.class).getMessage());
        clickLater(button(w, buttonText));
        return msg;
    }

    /** Presses a button of a showing window of the class (a modal dialog: the click runs later). */
    public static void press(Class<? extends Window> cls, String buttonText) throws Exception
    {
        AbstractButton b = button(waitWindow(cls), buttonText);
        clickLater(b);
    }

    /**
     * Counts the ends of jobs of the Job widget (ActionSequence_InternalWidget broadcasts
     * ReloadAllGathers with no sender when its sequence is done).
     */
    public static final class Jobs implements Messenger.Listener
    {
        /**
         * Atomic because messages may arrive on another thread while the test thread reads the
         * count.
         */
        private final AtomicInteger done = new AtomicInteger();

        public Jobs()
        {
            // Registered on construction, so only job ends that come later are counted; create it
            // before starting the job.
            Messenger.singleton().addListener(this);
        }

        @Override
        public void handleMessenger(Messenger.Message message, Object sender, Object data)
        {
            // Only a ReloadAllGathers sent with a null sender counts; the same message from any
            // sender is ignored.
            if (message == Messenger.Message.ReloadAllGathers && sender == null)
                done.incrementAndGet();
        }

        public int count()
        {
            return done.get();
        }

        /** Waits (up to 120 s) until more than before jobs have ended. */
        public void await(int before) throws Exception
        {
            long end = System.currentTimeMillis() + 120000;
            // Strictly more than before: pass count() as taken before starting the job, so with 2
            // then, this returns once the count reaches 3.
            while (done.get() <= before)
            {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("job did not finish");
                Thread.sleep(100);
            }
            // Flushes the EDT so work queued when the job ended has run before the caller checks
            // results.
            onEdt(() -> null);
        }
    }
}
