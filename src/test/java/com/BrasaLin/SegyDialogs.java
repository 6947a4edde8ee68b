/*
 * Test helpers that handle Swing modal windows without a person. Each helper starts a Swing timer
 * that polls Window.getWindows() on the event thread. onWindow, which chooseFile uses, acts once
 * on the first matching showing window; closeMessageBoxes keeps disposing option-pane dialogs
 * until the caller stops the returned timer. Start a timer before the call that opens the modal
 * window: while a modal dialog is open, the event thread pumps events in a nested loop, so the
 * timer still fires. find walks a component tree depth-first, and onEdt runs a throwing block on
 * the event thread.
 */
package com.BrasaLin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Acts on the modal windows that the SEG-Y jobs open, so tests never wait on a user. */
public final class SegyDialogs
{
    private SegyDialogs() {}

    /** Every 100 ms (on the event thread) runs act once on the first showing window that matches. */
    public static Timer onWindow(Predicate<Window> match, Consumer<Window> act)
    {
        // The listener is added after the timer is built because a lambda cannot refer to t inside
        // the expression that first assigns it, and it needs t in order to stop it.
        Timer t = new Timer(100, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && match.test(w))
                {
                    // Stopping before act runs keeps act to a single call, even if act opens a
                    // modal loop in which the timer would tick again.
                    t.stop();
                    act.accept(w);
                    return;
                }
        });
        t.start();
        return t;
    }

    /** Keeps disposing any message box (JOptionPane dialog) that shows; returns the timer to stop. */
    public static Timer closeMessageBoxes()
    {
        // This timer never stops itself. A dialog counts as a message box when its content pane's
        // first child is a JOptionPane, which is how a dialog built from an option pane is laid
        // out.
        Timer t = new Timer(100, e -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog d
                        && d.getContentPane().getComponentCount() > 0
                        && d.getContentPane().getComponent(0) instanceof JOptionPane)
                    d.dispose();
        });
        t.start();
        return t;
    }

    /** Answers the next file chooser that shows with path, as a user typing it and pressing OK. */
    public static Timer chooseFile(String path)
    {
        // The chooser that the predicate found is looked up again in the action, because the two
        // lambdas share no state.
        return onWindow(w -> find(w, JFileChooser.class) != null, w -> {
            JFileChooser c = find(w, JFileChooser.class);
            c.setSelectedFile(new File(path));
            // approveSelection closes the chooser as the OK button does, so the blocked show call
            // returns with the file set above.
            c.approveSelection();
        });
    }

    /** First component of type t in the tree under c (c included), or null. */
    public static <T> T find(Component c, Class<T> t)
    {
        // Pre-order search: a container that itself matches t is returned before any of its
        // children are looked at, and the first match in child order ends the walk.
        if (t.isInstance(c)) return t.cast(c);
        if (c instanceof Container k)
            for (Component child : k.getComponents())
            {
                T f = find(child, t);
                if (f != null) return f;
            }
        return null;
    }

    /** Runs r on the event thread and waits. */
    public static void onEdt(ThrowingRunnable r) throws Exception
    {
        // The one-element array carries a checked exception out of the Runnable, which cannot
        // throw one, so the caller's thread can rethrow it. invokeAndWait throws an Error if it is
        // called from the event thread itself.
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { r.run(); } catch (Exception ex) { err[0] = ex; }
        });
        if (err[0] != null) throw err[0];
    }

    public interface ThrowingRunnable { void run() throws Exception; }
}
