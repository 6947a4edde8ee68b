package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.WorkerRegistry;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Tools.ResourceLocator;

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

public class SequenceAddButton extends JButton implements ActionListener, MouseListener {
   protected EnsembleWorker_Sequence sequence;
   protected boolean showAll = true;
   protected WeakReference<SequenceAddButton.WorkerSelectionListener> ownerRef;
   protected JPopupMenu popupMenu = null;
   private static final String[] STRINGS;

   // Decodes the string table.
   static {
      String[] decoded = new String[3];
      int index = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\u0003';
      int offset = -1;
      outer: while (true) {
         offset++;
         char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
         int charCount = chars.length;
         char[] buffer = chars;
         int key = 95;
         int position = 0;
         while (true) {
            int countCopy = charCount;
            char[] bufferCopy = buffer;
            int keyCopy = key;
            charCount = countCopy;
            if (countCopy <= position) {
               String text = new String(buffer).intern();
               int remaining = charCount;
               decoded[index++] = text;
               if ((offset += chunkLength) < dataLength) {
                  chunkLength = data.charAt(offset);
                  break;
               }
               STRINGS = decoded;
               break outer;
            }
            char[] target = buffer;
            int mixKey = key;
            int targetIndex = position;
            char original = target[targetIndex];
            int mask;
            switch (position % 7) {
               case 0:
                  mask = 29;
                  break;
               case 1:
                  mask = 58;
                  break;
               case 2:
                  mask = 36;
                  break;
               case 3:
                  mask = 63;
                  break;
               case 4:
                  mask = 124;
                  break;
               case 5:
                  mask = 24;
                  break;
               default:
                  mask = 29;
                  break;
            }
            target[targetIndex] = (char) (original ^ (mixKey ^ mask));
            position++;
         }
      }
   }

   public SequenceAddButton(EnsembleWorker_Sequence sequence, boolean showAll, SequenceAddButton.WorkerSelectionListener owner) {
      String[] flags = SequenceWidget.getFlagArray();

      try {
         this.sequence = sequence;
         this.showAll = showAll;
         this.ownerRef = new WeakReference<>(owner);
         URL iconLocation = ResourceLocator.getResource(STRINGS[1]);

         try {
            this.setToolTipText(STRINGS[2]);
            if (iconLocation != null) {
               this.setIcon(new ImageIcon(iconLocation, STRINGS[0]));
               if (flags != null) {
                  this.setText(STRINGS[0]);
               }
            } else {
               this.setText(STRINGS[0]);
            }
         } catch (Exception e) {
            throw(wrapException(e));
         }

         this.addMouseListener(this);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   @Override
   public void actionPerformed(ActionEvent e) {
      try {
         if(e.getSource() instanceof SequenceAddButton.WorkerMenuItem) {
            SequenceAddButton.WorkerMenuItem item = (SequenceAddButton.WorkerMenuItem)e.getSource();

            Class<?> workerClass = item.worker.getClass();
            getClass().getClassLoader();
            SequenceAddButton.WorkerSelectionListener w = (SequenceAddButton.WorkerSelectionListener)this.ownerRef.get();
            try {
               if(w != null) {
                  w.onWorkerSelected((EnsembleWorker_Base)workerClass.newInstance());
               }
            } catch (Exception ex) {
               throw(wrapException(ex));
            }
         }
      } catch (Exception ex) {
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

   protected void showPopupMenu(MouseEvent e) {
      String[] flags = SequenceWidget.getFlagArray();

      try {
         if(this.popupMenu == null) {
            WorkerRegistry registry = WorkerRegistry.getInstance();

            ArrayList<String> names = registry.getWorkerNames(this.showAll, this.sequence.getType());
            this.popupMenu = new JPopupMenu();
            Iterator<String> nameIterator = names.iterator();

            while(nameIterator.hasNext()) {
               String name = nameIterator.next();
               JMenu subMenu = new JMenu(name);

               this.popupMenu.add(subMenu);

               ArrayList<EnsembleWorker_Base> workers = registry.getWorkersByName(name);
               if(flags != null) {
                  return;
               }

               Iterator<EnsembleWorker_Base> workerIterator = workers.iterator();

               while(workerIterator.hasNext()) {
                  EnsembleWorker_Base worker = workerIterator.next();
                  SequenceAddButton.WorkerMenuItem miWorker = new SequenceAddButton.WorkerMenuItem(worker);
                  miWorker.addActionListener(this);
                  subMenu.add(miWorker);
                  if(flags != null) {
                     break;
                  }
               }

               if(flags != null) {
                  break;
               }
            }
         }
         this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
         this.popupMenu.setVisible(true);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void mousePressed(MouseEvent e) {
      try {
         this.showPopupMenu(e);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   private static Exception wrapException(Exception e) {
      return e;
   }

   @Override
   public void mouseReleased(MouseEvent e) {
   }

   public interface WorkerSelectionListener {
      void onWorkerSelected(EnsembleWorker_Base worker);
   }

   protected static class WorkerMenuItem extends JMenuItem {
      public EnsembleWorker_Base worker;

      public WorkerMenuItem(EnsembleWorker_Base worker) {
         String[] flags = SequenceWidget.getFlagArray();
         this.setText(worker.concat());
         this.worker = worker;
         if(flags != null) {
            RefractionContext.setFlagged(!RefractionContext.isFlagged());
         }

      }
   }
}
