/*
 * Acts as an Add button: pressing it shows a popup of worker types from the shared complete worker
 * list, each type a submenu of workers. The list is filtered by the interactive requirement and
 * the sequence's type. Choosing an entry creates a new object of that entry's worker class with
 * its no-argument constructor and passes it to a weakly held listener. The menu is built on the
 * first press and reused afterwards.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.EnsembleWorker_CompleteList;
import com.BrasaLin.Tools.Tools_Bitmap;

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

public class Sequence_SelectionButton extends JButton
	implements  
		ActionListener,
		MouseListener
{

	public interface Listener { 
		void handleEnsembleWorkerButton(EnsembleWorker_Base worker);
	}
		
	protected EnsembleWorker_Sequence m_sequence;
	/**
	 * Held weakly, so the button does not keep its listener alive; once it is collected, choices
	 * are dropped.
	 */
	protected WeakReference<Listener> m_listener;
	
	/**
	 * A menu item that keeps the template worker it was built from, labelled with that worker's
	 * concat() text.
	 */
	protected static class WorkerMenuItem extends JMenuItem {
		public EnsembleWorker_Base Worker;
		
		public WorkerMenuItem(EnsembleWorker_Base w) {
			setText(w.concat());
			Worker = w;
		}
	}
	
	protected JPopupMenu m_popupMenu = null;
	
	/**
	 * Passed to listOfTypes to filter which types the menu offers.
	 */
	protected boolean m_requireInteractiveFlowsOkay = true;

	public Sequence_SelectionButton(EnsembleWorker_Sequence sequence, boolean requireInteractiveFlowsOkay, Listener listener) {
		try {
			m_sequence = sequence;
			m_requireInteractiveFlowsOkay = requireInteractiveFlowsOkay;
			m_listener = new WeakReference<Listener>(listener);
					
			// When the icon resource is not found, the button shows the text "Add" instead.
			URL url = Tools_Bitmap.url( "Add.png" );			

			setToolTipText("Add");
			if ( url != null ) {
				setIcon( new ImageIcon( url, "Add" ) );
			} else {
				setText("Add");
			}

			// The popup opens from mousePressed; actionPerformed is registered only on the menu
			// items.
			addMouseListener(this );
		} catch (Exception error) { ExceptionMonitor.add(error);	}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			
			
			// Only menu item events are handled; any other source is ignored.
			if (e.getSource() instanceof WorkerMenuItem) {
				WorkerMenuItem mi = (WorkerMenuItem)e.getSource();

				// Hand the listener a fresh instance of the chosen worker's class.
				
				@SuppressWarnings("rawtypes")
				Class c = mi.Worker.getClass();
				ClassLoader loader = getClass().getClassLoader();
				
				// The template worker itself is never handed out. If newInstance throws, for
				// example without an accessible no-argument constructor, the error goes to
				// ExceptionMonitor and no worker reaches the listener.
				Listener listener = this.m_listener.get();
				if (listener != null)					
					listener.handleEnsembleWorkerButton((EnsembleWorker_Base) c.newInstance());
			} 
				
		} catch (Exception error) { ExceptionMonitor.add(error);	}
	}


	@Override
	public void mouseClicked(MouseEvent arg0) { }


	@Override
	public void mouseEntered(MouseEvent arg0) {
	}


	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	
	protected void showPopupMenu(MouseEvent event) {
		try {
            // The menu is built once, so later changes to the worker list or the sequence type do
            // not appear in it.
            if (m_popupMenu==null) {
            	EnsembleWorker_CompleteList list = EnsembleWorker_CompleteList.singleton();
            	ArrayList<String> typeList = list.listOfTypes(m_requireInteractiveFlowsOkay, m_sequence.getType());
            	
                m_popupMenu = new JPopupMenu();
                
                for (String type: typeList) {
                	JMenu menu = new JMenu(type);
                	m_popupMenu.add(menu);
                	
                	ArrayList<EnsembleWorker_Base> workerList = list.listOfWorkersOfType(type);
                	for (EnsembleWorker_Base worker: workerList) {
                		WorkerMenuItem mi = new WorkerMenuItem(worker);
                		// Every item reports back to this button's actionPerformed.
                		mi.addActionListener(this);
                		menu.add(mi);
                		
                	}
                }
            }

 
			// The popup appears at the press position, relative to the component that was pressed.
			m_popupMenu.show(event.getComponent(), event.getX(), event.getY());
			m_popupMenu.setVisible(true);
		} catch (Exception error) {	ExceptionMonitor.add(error); }
	}

	
	@Override
	public void mousePressed(MouseEvent event) {
		try {
			showPopupMenu(event);
		} catch (Exception error) {	ExceptionMonitor.add(error); }
	}


	@Override
	public void mouseReleased(MouseEvent arg0) {
	}

}
