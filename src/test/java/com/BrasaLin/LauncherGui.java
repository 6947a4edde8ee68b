/*
 * Lets tests drive modal Swing dialogs from outside the event thread. A call that would block on a
 * modal window runs on a daemon thread through async, while the test thread polls
 * Window.getWindows in waitWindow. Components are found by depth-first search of the container
 * tree. Buttons are pressed either later with clickLater, when the click opens another modal
 * window, or synchronously through onEdt. field reads private state by reflection, and disposeAll
 * closes every window at the end of a test.
 */
package com.BrasaLin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Small helpers for tests that work the program's modal windows as a user would. */
public final class LauncherGui
{
    private LauncherGui() {}

    /** Runs a call that blocks on a modal window on its own thread; get() it later. */
    public static <T> FutureTask<T> async(Callable<T> call)
    {
        FutureTask<T> task = new FutureTask<>(call);
        Thread t = new Thread(task, "launcher-test");
        // Daemon, so a call still blocked on a dialog cannot keep the JVM alive after the tests
        // end.
        t.setDaemon(true);
        t.start();
        return task;
    }

    /** Waits (up to 60 s) for a showing window of the given class. */
    public static <T extends Window> T waitWindow(Class<T> cls) throws Exception
    {
        return waitWindow(cls, w -> true);
    }

    public static <T extends Window> T waitWindow(Class<T> cls, Predicate<T> test) throws Exception
    {
        // Polls every 100 ms for up to 60 s. The predicate only sees showing windows already of
        // the class, so it can use them as that type.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end)
        {
            for (Window w : Window.getWindows())
                if (cls.isInstance(w) && w.isShowing() && test.test(cls.cast(w)))
                    return cls.cast(w);
            Thread.sleep(100);
        }
        // No window matched in time; the AssertionError fails the test.
        throw new AssertionError("no showing " + cls.getSimpleName());
    }

    /** Waits for a showing file chooser, selects the file(s) and presses its approve button. */
    public static void answerChooser(File... files) throws Exception
    {
        Window w = waitWindow(Window.class, x -> find(x, JFileChooser.class) != null);
        JFileChooser ch = find(w, JFileChooser.class);
        onEdt(() -> {
            // With single selection only files[0] is used, so at least one file must be passed;
            // approveSelection then closes the chooser.
            if (ch.isMultiSelectionEnabled())
                ch.setSelectedFiles(files);
            else
                ch.setSelectedFile(files[0]);
            ch.approveSelection();
            return null;
        });
    }

    /** Waits for a showing message/question box and presses its button with this text. */
    public static void answerOption(String buttonText) throws Exception
    {
        Window w = waitWindow(Window.class, x -> find(x, JOptionPane.class) != null);
        AbstractButton b = button(w, buttonText);
        // Unlike clickLater, this waits on the event thread until the click has finished, so it
        // suits buttons that close the box rather than open another modal window.
        onEdt(() -> { b.doClick(); return null; });
    }

    public static <T extends Component> T find(Component root, Class<T> cls)
    {
        // Returns the first match in depth-first order (root itself first), or null when there is
        // none.
        List<T> all = findAll(root, cls);
        return all.isEmpty() ? null : all.get(0);
    }

    public static <T extends Component> List<T> findAll(Component root, Class<T> cls)
    {
        List<T> out = new ArrayList<>();
        collect(root, cls, out);
        return out;
    }

    private static <T extends Component> void collect(Component c, Class<T> cls, List<T> out)
    {
        // The root is tested as well as its children, and the children of a match are searched
        // too.
        if (cls.isInstance(c))
            out.add(cls.cast(c));
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                collect(k, cls, out);
    }

    /** The button with this text inside root. */
    public static AbstractButton button(Component root, String text)
    {
        // Text must match exactly; the first such button in search order is returned.
        for (AbstractButton b : findAll(root, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    /** Clicks later on the event thread (the click may open a modal window). */
    public static void clickLater(AbstractButton b)
    {
        SwingUtilities.invokeLater(b::doClick);
    }

    public static <T> T onEdt(Callable<T> call) throws Exception
    {
        FutureTask<T> task = new FutureTask<>(call);
        // invokeAndWait throws when called on the event thread itself, so onEdt must be called
        // from another thread. An exception thrown by call comes back from task.get wrapped in
        // ExecutionException.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Reads a field (any access) declared on the object's class or a superclass. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception
    {
        // Walks up from the runtime class, so private fields of superclasses are found. If a
        // subclass declares the same name, its field wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Disposes every showing window (end of a GUI test). */
    public static void disposeAll() throws Exception
    {
        onEdt(() -> {
            // getWindows lists every window of the application, hidden ones included, and all are
            // disposed.
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
    }
}
