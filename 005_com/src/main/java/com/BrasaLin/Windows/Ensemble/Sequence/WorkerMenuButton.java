package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.WorkerRegistry;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Tools.IconLibrary;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WorkerMenuButton extends JButton implements ActionListener, MouseListener {

    protected EnsembleWorker_Sequence sequence;
    protected WeakReference<WorkerSelectionListener> listenerRef;
    protected JPopupMenu popupMenu = null;
    protected boolean enabled = true;
    
    protected static class WorkerMenuItem extends JMenuItem {
        public EnsembleWorker_Base worker;
        public WorkerMenuItem(EnsembleWorker_Base w) {
            super();
            String[] block = SequenceResources.guardFlags();
            setText(w.concat());
            this.worker = w;
            if (block != null) {
                RefractionContext.log("");
            }
        }
    }
    
    public WorkerMenuButton(EnsembleWorker_Sequence sequence,boolean enabled,WorkerSelectionListener listener) {
        super();
        String[] block = SequenceResources.guardFlags();
        try {
            this.sequence = sequence;
            this.enabled = enabled;
            this.listenerRef = new WeakReference<WorkerSelectionListener>(listener);

            URL iconURL = IconLibrary.findResource(labels[0]);
            setToolTipText(labels[1]);
            if (iconURL != null) {
                setIcon(new ImageIcon(iconURL,labels[2]));
                if (block != null) {
                    setText(labels[2]);
                }
            } else {
                setText(labels[2]);
            }
            addMouseListener(this);
            } catch(Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
        if(event.getSource() instanceof WorkerMenuItem) {
           WorkerMenuItem menuItem = (WorkerMenuItem)event.getSource();
           Class<?> workerClass = menuItem.worker.getClass();
           ClassLoader classLoader = getClass().getClassLoader();
           WorkerSelectionListener listener = (WorkerSelectionListener)listenerRef.get();
           try {
               if(listener != null) listener.onWorkerSelected((EnsembleWorker_Base)workerClass.newInstance());
           } catch (Exception _ex1) {
            try {
               throw _ex1;
            } catch (Exception _ex) {
                throw _ex;
            }
           }
        }
        } catch(Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }

    @Override
    public void mouseClicked(MouseEvent mouseevent) {   
    }

    @Override
    public void mouseEntered(MouseEvent mouseevent) {
    }

    @Override
    public void mouseExited(MouseEvent mouseevent) {
    }

    protected void showPopup(MouseEvent event) {
        String block[] = SequenceResources.guardFlags();
        try {
            if(popupMenu == null) {
                WorkerRegistry registry = WorkerRegistry.getInstance();
                ArrayList<String> categories = registry.categories(enabled, sequence.getType());
                popupMenu = new JPopupMenu();
                Iterator<String> iterator = categories.iterator();
                while(iterator.hasNext()) {
                    String category = (String)iterator.next();
                    JMenu menu = new JMenu(category);
                    popupMenu.add(menu);
                    ArrayList<EnsembleWorker_Base> workers = registry.workers(category);
                    if (block != null) {
                        return;
                    }
                    Iterator<EnsembleWorker_Base> iter_work = workers.iterator();
                    for (;iter_work.hasNext();)
                    {
                        EnsembleWorker_Base worker = (EnsembleWorker_Base)iter_work.next();
                        WorkerMenuItem menuItem = new WorkerMenuItem(worker);
                        menuItem.addActionListener(this);
                        menu.add(menuItem);
                        if (block != null) { break;}
                    }
                }
            }
            popupMenu.show(event.getComponent(), event.getX(), event.getY());
            popupMenu.setVisible(true);
        } catch(Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }

    @Override
    public void mousePressed(MouseEvent event) {
        try {
        showPopup(event);
        } catch(Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }

    @Override
    public void mouseReleased(MouseEvent mouseevent) {
    }

    public static interface WorkerSelectionListener {
        public void onWorkerSelected(EnsembleWorker_Base worker);
    }

    private static final String[] labels;

    // Decodes the label table from its encoded form.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int charCount = chars.length;
            int seed = 38;
            int k = 0;
            while (charCount > k) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 93;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 65;
                        break;
                    case 5:
                        mask = 21;
                        break;
                    default:
                        mask = 78;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
                k++;
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= dataLength) {
                break;
            }
            chunkLength = data.charAt(pos);
        }
        labels = decoded;
    }
}
