/*
 * Provides a button that, on mouse press, pops up a menu of worker categories and the workers in
 * each, taken from WorkerRegistry and filtered by allowAll and the sequence's type. The menu is
 * built on the first press and reused afterwards. Picking an item creates a new instance of that
 * item's worker class and passes it to the WorkerSelectionListener, which is held only through a
 * WeakReference. The tooltip, icon resource name and fallback text come from the strings table
 * that the static initializer fills.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.WorkerRegistry;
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

public class WorkerMenuButton extends JButton implements ActionListener, MouseListener
{
   public static interface WorkerSelectionListener
   {
      /**
       * Receives a newly created worker, not the instance shown in the menu.
       */
      public void onWorkerSelected(EnsembleWorker_Base worker);
   }

   protected EnsembleWorker_Sequence sequence;
   /**
    * Weak, so the button does not keep the listener alive; once the listener is collected,
    * selections are silently dropped.
    */
   protected WeakReference<WorkerSelectionListener> selectionListenerRef;
   /**
    * Null until the first press builds it, then reused, so later changes in the registry do not
    * appear.
    */
   protected JPopupMenu popupMenu = null;
   protected boolean allowAll = true;
   private static final String[] strings;
   static
   {
      // Room for three strings: an icon resource name, the tooltip, and an icon description that
      // doubles as the fallback button text.
      String[] decoded = new String[3];
      String encoded = "";
      int encodedLength = encoded.length();

      int key = 58;
      int index = -1;
      int stringIndex = 0;
      int blockSize = 7;
      char[] chars;
      String decodedString;

      while(true)
      {
         index++;
         // The first block is 7 chars long and starts at index 0. After it, the char at the
         // block's end holds the next block's length, and reading resumes one char past it.
         chars = encoded.substring(index, index + blockSize).toCharArray();
         for(int charIndex = 0; charIndex < chars.length; charIndex++)
         {
            int mask;
            switch(charIndex % 7)
            {
            case 0:
               mask = 71;
               break;
            case 1:
               mask = 69;
               break;
            case 2:
               mask = 32;
               break;
            case 3:
               mask = 23;
               break;
            case 4:
               mask = 71;
               break;
            case 5:
               mask = 20;
               break;
            default:
               mask = 36;
            }
            // Each char is XORed with key ^ mask, where the mask is chosen by the char's position
            // modulo 7.
            chars[charIndex] = (char)(chars[charIndex] ^ (key ^ mask));
         }
         decodedString = (new String(chars)).intern();
         decoded[stringIndex++] = decodedString;
         index += blockSize;
         if(index >= encodedLength)
            break;
         // each following block is preceded by its length
         blockSize = encoded.charAt(index);
      }

      strings = decoded;
   }

   public WorkerMenuButton(EnsembleWorker_Sequence sequence, boolean allowAll, WorkerSelectionListener workerListener)
   {
      super();

      try
      {
         this.sequence = sequence;
         this.allowAll = allowAll;
         this.selectionListenerRef = new WeakReference<WorkerSelectionListener>(workerListener);

         // If the resource cannot be found, the button shows text instead of an icon.
         URL imageURL = ButtonFactory.resourceUrl(strings[0]);

         setToolTipText(strings[1]); //$NON-NLS-1$
      if (imageURL != null)
      {
         setIcon(new ImageIcon(imageURL, strings[2])); //$NON-NLS-1$
      }
      else
      {
         setText(strings[2]); //$NON-NLS-1$
      }

         addMouseListener(this);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void actionPerformed(ActionEvent event)
   {
      try
      {
         // Only items built by showWorkerMenu register this listener; the check skips any other
         // event source.
         if(event.getSource() instanceof WorkerMenuItem)
         {
            WorkerMenuItem menuItem = (WorkerMenuItem)event.getSource();
            // Only the class of the displayed worker is used. newInstance needs an accessible
            // no-argument constructor, and any failure is reported instead of reaching the
            // listener.
            Class classObj = menuItem.worker.getClass();
            getClass().getClassLoader();
            WorkerSelectionListener listener = selectionListenerRef.get();
            // a fresh worker of the chosen type is handed to the listener
            if(listener != null)
               listener.onWorkerSelected((EnsembleWorker_Base)classObj.newInstance());
         }
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Empty because MouseListener requires it; only a press opens the menu.
    */
   @Override
   public void mouseClicked(MouseEvent event)
   {
   }

   @Override
   public void mouseEntered(MouseEvent event)
   {
   }

   @Override
   public void mouseExited(MouseEvent event)
   {
   }

   protected void showWorkerMenu(MouseEvent event)
   {
      try
      {
         if(popupMenu == null)
         {
            WorkerRegistry workers = WorkerRegistry.getInstance();
            // The categories reflect allowAll and the sequence type as they were at the first
            // press only.
            ArrayList<String> categories = workers.listCategories(allowAll, sequence.getType());
            popupMenu = new JPopupMenu();
            for(String category: categories)
            {
               JMenu catMenu = new JMenu(category);
               popupMenu.add(catMenu);
               ArrayList<EnsembleWorker_Base> catWorkers = workers.workersIn(category);
               for(EnsembleWorker_Base worker: catWorkers)
               {
                  WorkerMenuItem menuItem = new WorkerMenuItem(worker);
                  menuItem.addActionListener(this);
                  catMenu.add(menuItem);
               }
            }
         }

         // Shown at the press point, relative to the component that received the event, which is
         // this button because the listener is added only here.
         popupMenu.show(event.getComponent(), event.getX(), event.getY());
         popupMenu.setVisible(true);

      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }

   }

   @Override
   public void mousePressed(MouseEvent event)
   {
      try
      {
         // Opening on press rather than on click shows the menu as soon as the button goes down.
         showWorkerMenu(event);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
   }

   protected static class WorkerMenuItem extends JMenuItem
   {
      public EnsembleWorker_Base worker;

      public WorkerMenuItem(EnsembleWorker_Base worker)
      {
         super();

         // The menu label is the worker's concat() text. The worker itself is kept so
         // actionPerformed can read its class.
         this.setText(worker.concat());
         this.worker = worker;
      }
   }
}
