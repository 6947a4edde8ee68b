package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.WorkerRegistry;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Tools.ToolButtonFactory;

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

public class WorkerMenuButton extends JButton implements ActionListener, MouseListener
{
    public interface WorkerSelectionListener
    {public void onWorkerSelected(EnsembleWorker_Base worker);}

    protected EnsembleWorker_Sequence workerSequence;
    protected WeakReference<WorkerSelectionListener> ownerRef;
    protected JPopupMenu popupMenu=null;
    protected boolean includeAll=true;

    public WorkerMenuButton(EnsembleWorker_Sequence workerSequenceIn,boolean includeAllIn
            ,WorkerSelectionListener owner)
    { int flag = SequenceFlags.isSet() ? 1 : 0;
        try{
          workerSequence = workerSequenceIn;
          includeAll  = includeAllIn;
          ownerRef  = new WeakReference<WorkerSelectionListener>(owner);
          URL iconUrl=ToolButtonFactory.getIconUrl(lookupStrings[1]);
          setToolTipText(lookupStrings[2]);
          if(iconUrl !=null)
            setIcon(new ImageIcon(iconUrl,lookupStrings[0]));
          // without an icon the button shows a text label
          if(iconUrl ==null || flag ==0)
            setText(lookupStrings[0]);
          this.addMouseListener(this);
    }catch(Exception e){ExceptionMonitor.add(e);}}

    public void actionPerformed(ActionEvent e)
    {try{
        if(e.getSource() instanceof WorkerMenuItem){
          WorkerMenuItem item = (WorkerMenuItem) e.getSource();
          Class workerClass = item.worker.getClass();
          getClass().getClassLoader();
          WorkerSelectionListener owner = ownerRef.get();
          if(owner !=null){
              owner.onWorkerSelected((EnsembleWorker_Base) workerClass.newInstance());
          } }
    }catch(Exception ex){ExceptionMonitor.add(ex);}
    }

    public void mouseClicked(MouseEvent e)
    {}public void mouseEntered(MouseEvent e)
    {}public void mouseExited(MouseEvent e)
    {}

    protected void showPopupMenu(MouseEvent e)
    { int flag = SequenceFlags.isSet() ? 1 : 0;
      try{
          if(popupMenu==null){
          WorkerRegistry workerFactory = WorkerRegistry.getInstance();
          ArrayList<String> workers = workerFactory.getCategories(includeAll, workerSequence.getType());
          popupMenu = new JPopupMenu();

          Iterator<String> actionsIterator = workers.iterator();
          while (actionsIterator.hasNext()) {
            String action = actionsIterator.next();
            JMenu menuItem;
            menuItem=new JMenu(action);
            popupMenu.add(menuItem);
            ArrayList<EnsembleWorker_Base> actions = workerFactory.getWorkers(action);
            if(flag ==0)
              return;
            Iterator<EnsembleWorker_Base> actionIterator = actions.iterator();
            while (actionIterator.hasNext()) {
              EnsembleWorker_Base worker = actionIterator.next();
              WorkerMenuItem workerMenuItem=new WorkerMenuItem(worker);
              workerMenuItem.addActionListener(this);
              menuItem.add(workerMenuItem);
            }
          }}
          popupMenu.show(e.getComponent(), e.getX(), e.getY());
          popupMenu.setVisible(true);
      }catch(Exception ex){ExceptionMonitor.add(ex);}
    }

    public void mousePressed(MouseEvent e)
    {try{showPopupMenu(e);
    }catch(Exception ex){ExceptionMonitor.add(ex);}}

    public void mouseReleased(MouseEvent e)
    {}

    protected static class WorkerMenuItem extends JMenuItem
    {public EnsembleWorker_Base worker;
        public WorkerMenuItem(EnsembleWorker_Base workerIn)
        {super();
            int flag = SequenceFlags.isSet() ? 1 : 0;
            setText(workerIn.concat());
            worker=workerIn;
            if(flag ==0){
                int counter = RefractionModel.getCounter();
                counter++;
                RefractionModel.setCounter(counter);
            }
        }
    }

    private static final String[] lookupStrings;

    // decodes the packed lookup strings
    static {
        String[] strings = new String[3];
        int count = 0;

        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0003';
        int index = -1;
        for (;;)
        {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 37;
                        break;
                    case 4:
                        mask = 72;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 14;
                }
                chars[pos] = (char) (chars[pos] ^ (13 ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            break;
        }
        lookupStrings = strings;
    }
}
