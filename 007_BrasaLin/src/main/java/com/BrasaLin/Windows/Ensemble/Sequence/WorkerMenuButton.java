package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.WorkerRegistry;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Tools.ButtonFactory;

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

/**.
 * Button for adding workers to sequence widget
 */
public class WorkerMenuButton extends JButton implements ActionListener, MouseListener {
    public WorkerMenuButton(EnsembleWorker_Sequence sequence, boolean limitEnsembleSizes, WorkerSelectionListener listener){
        super();
        String label = SequenceWidget.getLabel();
        popupMenu = null;
        showAll = true;
        try {
            this.sequence = sequence;
            showAll = limitEnsembleSizes;
            widgetRef = new WeakReference<>(listener);
            URL url = ButtonFactory.getResourceUrl(strings[1]);
            try {
                setToolTipText(strings[2]);
                if (url != null) {
                    setIcon(new ImageIcon(url, strings[0]));
                    if (label == null) setText(strings[0]);
                }
                else setText(strings[0]);
            }catch(Exception e){
                throw(e);
            }
            addMouseListener(this);
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() instanceof WorkerMenuItem) {
                WorkerMenuItem button = (WorkerMenuItem)e.getSource();
                Class<?> cls = button.worker.getClass();
                ClassLoader cl = getClass().getClassLoader();
                WorkerSelectionListener listener = widgetRef.get();
                try {
                    if (listener != null) listener.onWorkerSelected((EnsembleWorker_Base) cls.newInstance());
                }catch(Exception ex){
                    throw(ex);
                }
            }
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {}
    @Override
    public void mouseEntered(MouseEvent e) {}
    @Override
    public void mouseExited(MouseEvent e) {}

    protected void showPopup(MouseEvent e){
        String label = SequenceWidget.getLabel();
        try {
            if(popupMenu == null){
                WorkerRegistry registry = WorkerRegistry.getInstance();
                ArrayList<String> cats = registry.getCategories(showAll, sequence.getType());
                popupMenu = new JPopupMenu();
                c: for(String c : cats){
                    JMenu menu = new JMenu(c);
                    popupMenu.add(menu);
                    ArrayList<EnsembleWorker_Base> wrkrs = registry.getWorkers(c);
                    if(label != null) for(EnsembleWorker_Base wrkr : wrkrs){
                        WorkerMenuItem item = new WorkerMenuItem(wrkr);
                        item.addActionListener(this);
                        menu.add(item);
                        if(label == null) continue c;
                    }
                    if(label == null) return;
                }
            }
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
            popupMenu.setVisible(true);
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void mousePressed(MouseEvent e) {
        try {
            showPopup(e);
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void mouseReleased(MouseEvent e) {}

    protected static class WorkerMenuItem extends JMenuItem{
        public WorkerMenuItem(EnsembleWorker_Base wrkr){
            super();
            String label = SequenceWidget.getLabel();
            setText(wrkr.concat());
            worker = wrkr;
            if(label == null) RefractionProject.setNames(new String[1]);
        }
        public EnsembleWorker_Base worker;
    }
    protected EnsembleWorker_Sequence sequence;
    protected WeakReference<WorkerSelectionListener> widgetRef;
    protected JPopupMenu popupMenu;
    protected boolean showAll;

    public interface WorkerSelectionListener {
        void onWorkerSelected(EnsembleWorker_Base wrkr);
    }
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0003';
        int pos = -1;
        outer: while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int charCount = chars.length;
            int key = 12;
            int index = 0;
            while (true) {
                if (charCount <= index) {
                    String text = new String(chars).intern();
                    decoded[count++] = text;
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        break;
                    }
                    strings = decoded;
                    break outer;
                }
                char current = chars[index];
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 103;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 34;
                        break;
                }
                chars[index] = (char) (current ^ (key ^ mask));
                index++;
            }
        }
    }
}
