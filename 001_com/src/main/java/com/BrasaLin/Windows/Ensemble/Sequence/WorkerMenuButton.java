/*
 * Provides a button that, when pressed, pops up a menu of workers grouped by category and hands a
 * new instance of the chosen worker to a listener. The menu is built from WorkerRegistry on the
 * first press, using showAll and the sequence's type, and is then cached in popupMenu. Each menu
 * item carries the registry's worker, and actionPerformed creates a new object of that worker's
 * class rather than passing the registry object on. The listener is held through a WeakReference,
 * so a selection made after the listener has been collected is dropped. Exceptions are reported to
 * ExceptionMonitor instead of propagating into Swing.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.WorkerRegistry;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Tools.ColorButtonFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WorkerMenuButton extends JButton implements ActionListener, MouseListener {
    protected EnsembleWorker_Sequence sequence;
    /**
     * Held weakly so the button does not keep its owner alive, which means it must be checked for
     * null before each use.
     */
    protected WeakReference<WorkerSelectionListener> ownerRef;
    protected JPopupMenu popupMenu = null;
    /**
     * Passed to the registry only when the menu is first built, so changing it later has no effect
     * on a menu already cached.
     */
    protected boolean showAll = true;

    public WorkerMenuButton(EnsembleWorker_Sequence worker, boolean new_showAll, WorkerSelectionListener owner) {
        super();
        String[] flags = SequenceFlags.getFlags();
        try {
            sequence = worker;
            showAll = new_showAll;
            ownerRef = new WeakReference<>(owner);

            URL url = ColorButtonFactory.getResourceUrl(strings[0]);
            setToolTipText(strings[1]);
            // Falls back to a text label when the icon resource is not found, so the button always
            // shows something.
            if (url != null) {
                setIcon(new ImageIcon(url, strings[2]));
                if (flags == null)
                    setText(strings[2]);
            }
            else
                setText(strings[2]);
            // Of the mouse callbacks only mousePressed acts, so the popup opens on the press
            // rather than after a full click.
            addMouseListener(this);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Menu entry that keeps the worker it lists, so that actionPerformed can read that worker's
     * class.
     */
    protected static class WorkerMenuItem extends JMenuItem {
        public WorkerMenuItem(EnsembleWorker_Base worker) {
            super();
            String[] flags = SequenceFlags.getFlags();
            setText(worker.concat());
            this.worker = worker;
            if (flags == null)
                RefractionModel2.process(new int[2]);
        }

        public EnsembleWorker_Base worker;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            Object source = ev.getSource();
            if (!(source instanceof WorkerMenuItem))
                return;
            WorkerMenuItem item = (WorkerMenuItem)ev.getSource();
            // The item's worker serves only as a template for its class.
            Class type = item.worker.getClass();
            getClass().getClassLoader();
            WorkerSelectionListener owner = ownerRef.get();
            if (owner != null) {
                try {
                    // newInstance needs an accessible no-argument constructor. A new object is
                    // made for each selection, so the owner never shares the registry's instance.
                    EnsembleWorker_Base worker = (EnsembleWorker_Base)type.newInstance();
                    owner.onWorkerSelected(worker);
                }
                catch (Exception ex) {
                    // Rethrown to the outer handler, which reports it to ExceptionMonitor.
                    throw ex;
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    protected void showPopup(MouseEvent e) {
        String[] flags = SequenceFlags.getFlags();
        try {
            // The menu is built only once, so registry changes made after the first press do not
            // show up in it.
            if (popupMenu == null) {
                WorkerRegistry registry = WorkerRegistry.getInstance();

                ArrayList<String> methods = registry.getCategories(showAll, sequence.getType());
                popupMenu = new JPopupMenu();
                // Adds one submenu per category name and fills it with an item for each worker
                // registered under that name. Every item uses this button as its action listener.
                for (String method : methods) {
                    JMenu menu = new JMenu(method);
                    popupMenu.add(menu);

                    ArrayList<EnsembleWorker_Base> workers = registry.getWorkers(method);
                    if (flags == null)
                        return;
                    for (EnsembleWorker_Base worker : workers) {
                        WorkerMenuItem item = new WorkerMenuItem(worker);
                        item.addActionListener(this);
                        menu.add(item);
                    }
                }
            }
            // Shows the menu at the press point, in the coordinates of the component that received
            // the event.
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
            popupMenu.setVisible(true);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        try {
            showPopup(e);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Implemented by the owner to receive the newly created worker.
     */
    public interface WorkerSelectionListener {
        void onWorkerSelected(EnsembleWorker_Base worker);
    }

    /**
     * Holds three decoded strings: the icon resource name, the tooltip, and the text used both as
     * the icon description and as the fallback label.
     */
    private static final String[] strings;
    static {
        String[] parts = new String[3];
        int partIndex = 0;
        String joined = "";
        int len = joined.length();
        char partLen = 7;
        int splitIndex = -1;
        while (true) {
            splitIndex++;
            // Uses the same length-prefixed splitting as the other string tables, with base 88
            // passed to decode.
            parts[partIndex++] = decode(joined.substring(splitIndex, splitIndex + partLen), 88);
            if ((splitIndex += partLen) < len)
                partLen = joined.charAt(splitIndex);
            else
                break;
        }
        strings = parts;
    }

    // Reverses the per-character XOR applied to a packed string part
    private static String decode(String part, int base) {
        char[] chars = part.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 7) {
                case 0: key = 72; break;
                case 1: key = 19; break;
                case 2: key = 42; break;
                case 3: key = 88; break;
                case 4: key = 15; break;
                case 5: key = 32; break;
                default: key = 42; break;
            }
            chars[i] = (char)(chars[i] ^ (base ^ key));
        }
        return new String(chars).intern();
    }
}
