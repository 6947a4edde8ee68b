/*
 * Provides a vertical split pane for editing a worker sequence. The top holds the painted worker
 * list beside a column of add, move, toggle and delete buttons. The bottom shows the selected
 * worker's editor, a blank panel or an empty label. Buttons call the sequence directly, and the
 * pane mostly reacts to the sequence's SelectedChanged and SequenceModified notifications by
 * enabling buttons for the selected index, swapping in the editor and refreshing the toggle icon.
 * clearSelection must run only after createTopComponent, because it uses the buttons made there.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Sequence_SplitterWidget extends JSplitPane 
	implements
		ListSelectionListener,  ActionListener, 
		Sequence_SelectionButton.Listener, 
		GenericObjectListener.Listener 
	
{
	protected EnsembleWorker_Sequence m_sequence;

	protected JButton m_upButton;
	protected JButton m_downButton;
	protected JButton m_toggleButton;

	
	protected JButton m_deleteButton;
	protected JButton m_deleteAllButton;
	
	
	protected Sequence_PaintCompositeWidget m_paintWidget;
    
	protected Sequence_SelectionButton m_addButton;

	/**
	 * Placeholder with a minimum size, shown for workers that have no editor.
	 */
	protected JPanel m_blankPanel = new JPanel();
	
	public Sequence_SplitterWidget(EnsembleWorker_Sequence sequence) {
		super(JSplitPane.VERTICAL_SPLIT);
		try {
			m_sequence = sequence;
			// Registers for the sequence notifications handled in handleGenericObjectListener.
			m_sequence.addListener(this);
						
			setTopComponent(createTopComponent());			
			
			m_blankPanel.setMinimumSize(new Dimension(300,300));
			setBottomComponent(m_blankPanel);
			
			// This also replaces the blank panel set just above with an empty label and disables
			// the item buttons.
			clearSelection();

		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	/**
	 * Toggles every unlocked worker, then asks the list widget to redraw.
	 */
	public void toggle_unlocked_processes() {
		try {
            m_sequence.toggle_unlocked();
            m_paintWidget.force_paint();
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }
	
	/**
	 * Does the same as the toggle button, then updates the toggle icon for the selected worker.
	 */
	public void toggle_active_process() {
		try {
            m_sequence.toggleSelected();
            EnsembleWorker_Base worker = m_sequence.getSelectedWorker();
            if(worker != null) {
                prepToggle(worker);
            }
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

	
	protected JComponent createTopComponent() {
		try {
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			
			m_paintWidget = new Sequence_PaintCompositeWidget(m_sequence);
			main.addComponent(m_paintWidget, 10);
			
			LinearLayoutWidget btn = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null, 0);
			
			// Only Interactive sequences ask the Add menu for interactive-flow filtering.
			boolean requireInteractiveFlowsOkay = (m_sequence.getType() == EnsembleWorker_Sequence.SequenceType.Interactive);
			m_addButton = new Sequence_SelectionButton(m_sequence, requireInteractiveFlowsOkay, this);
			btn.addComponent(m_addButton, 0);
			// Stretches split the column into the add button, the move and toggle group, and the
			// delete group.
			btn.addStretch(10);
			
			
			m_upButton = Tools_Bitmap.makeButton(btn, BitmapEnum.Up, "Move up", this);
			m_downButton = Tools_Bitmap.makeButton(btn,BitmapEnum.Down, "Move down", this);
			m_toggleButton = Tools_Bitmap.makeButton(btn,BitmapEnum.Toggle_OnState, "Turn item off", this);
			
			btn.addStretch(10);

			m_deleteButton = Tools_Bitmap.makeButton(btn,BitmapEnum.Delete, "Delete selected item", this);
			m_deleteAllButton = Tools_Bitmap.makeButton(btn,BitmapEnum.DeleteAll, "Remove all items", this);

			return main;
		} catch (Exception error) { 
			ExceptionMonitor.add(error);
		}
		// If building fails, the top pane gets null.
		return null;
	}

	
	
	@Override
	public void handleGenericObjectListener(Object sender, Object data) {
		try {
			if (sender == m_sequence) {
			
				// clearSelection runs first, so each early return below leaves the item buttons
				// disabled and an empty label at the bottom.
				if (m_sequence.MessageData.SelectedChanged) {
					clearSelection();
					if (m_sequence.size()<1)
						return;
					
					int index = m_sequence.getSelectedIndex();
					if (index < 0 || index >= m_sequence.size())
						return;
					
					// For example, in 5 workers, index 0 disables Up and index 4 disables Down.
					m_upButton.setEnabled(index >= 1);
					m_downButton.setEnabled(index < m_sequence.size()-1 );
					m_deleteButton.setEnabled(true);
					m_toggleButton.setEnabled(true);
									
					
					EnsembleWorker_Base worker = m_sequence.worker(index);						 
					
					if (worker.hasEditorWidget()) {
						// The project singleton is attached before the editor widget is requested.
						RefractionStaticsProject project = RefractionStaticsProject.singleton();
						worker.setRefractionStaticsProject(project);
						
						JComponent c = worker.editorWidget();
						// Returning here skips prepToggle and also any SequenceModified handling
						// below.
						if (getBottomComponent() == c)
							return;
						
						c.setMinimumSize(new Dimension(300,300));
						
						setBottomComponent(c);
					} else {
						setBottomComponent(m_blankPanel); 
					}
					prepToggle(worker);
				} 
				
				// This branch does not clear first, so an out-of-range index leaves the buttons as
				// they were.
				if (m_sequence.MessageData.SequenceModified) {
					int index = m_sequence.getSelectedIndex();
					if (index < 0 || index >= m_sequence.size())
						return;
					
					m_upButton.setEnabled(index >= 1);
					m_downButton.setEnabled(index < m_sequence.size()-1 );
					m_deleteButton.setEnabled(true);
					m_toggleButton.setEnabled(true);
									
					
					EnsembleWorker_Base worker = m_sequence.worker(index);						 
					
					if (worker.hasEditorWidget()) {
						RefractionStaticsProject project = RefractionStaticsProject.singleton();
						worker.setRefractionStaticsProject(project);
						
						JComponent c = worker.editorWidget();
						if (getBottomComponent() == c)
							return;
						
						c.setMinimumSize(new Dimension(300,300));
						
						setBottomComponent(c);
					} else {
						setBottomComponent(m_blankPanel); 
					}
					prepToggle(worker);
					
					
				} 
			}			
		} catch (Exception ex) { ExceptionMonitor.add(ex);	}
	


	}

	
	@Override
	public void handleEnsembleWorkerButton(EnsembleWorker_Base worker) {
		try {
			// Hands the new worker from the Add menu to the sequence.
			m_sequence.add(worker);
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
		


	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource()==m_toggleButton) {
				// The toggle icon is re-read from the selected worker after toggling, so it shows
				// the new state.
				m_sequence.toggleSelected();		
					        
		        EnsembleWorker_Base worker = m_sequence.getSelectedWorker();
		        if (worker != null) {
					prepToggle(worker);
		        }

			} else if (e.getSource()==m_downButton) {
				m_sequence.moveLater();
					
			} else if (e.getSource()==m_upButton) {
				m_sequence.moveEarlier();
					
			} else if (e.getSource()==m_deleteButton) {
				m_sequence.remove();
					
			} else if (e.getSource()==m_deleteAllButton) {
					m_sequence.clear();
					// Disables the item buttons and empties the bottom pane directly after
					// clearing.
					clearSelection();
           }
				
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}


	/**
	 * Disables the four item buttons, leaving Add and Remove all enabled, and puts a fresh empty
	 * label in the bottom pane.
	 */
	protected void clearSelection() {
		try {
			m_upButton.setEnabled(false);
			m_downButton.setEnabled(false);
			m_deleteButton.setEnabled(false);
			m_toggleButton.setEnabled(false);
			setBottomComponent( new JLabel() );
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}

	
	/**
	 * The icon and tooltip follow the worker's current WorkerTurnedOn value, so this is called
	 * after any toggle.
	 */
	protected void prepToggle(EnsembleWorker_Base worker) {
		try {
			if (worker.WorkerTurnedOn) {
				m_toggleButton.setIcon(Tools_Bitmap.toggleOn());
				m_toggleButton.setToolTipText("Item on - click to turn off");
				
			} else {
				m_toggleButton.setIcon(Tools_Bitmap.toggleOff());
				m_toggleButton.setToolTipText("Item off - click to turn on");
			}
			
		} catch (Exception error) {	ExceptionMonitor.add(error); }
	}



	/** Is the process selection list changing?
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			// Intermediate events are skipped while the selection is still changing.
			if (e.getValueIsAdjusting())
				return;
			System.out.println("valueChanged(ListSelectionEvent e)");

			clearSelection();
			if (m_sequence.size()<1)
				return;
			
			// The first worker is used whatever the event selected, and unlike the sequence
			// handler, no project or minimum size is set.
			int index = 0;
			if (index < 0 || index >= m_sequence.size())
				return;
			
			m_upButton.setEnabled(index >= 1);
			m_downButton.setEnabled(index < m_sequence.size()-1 );
			m_deleteButton.setEnabled(true);
			m_toggleButton.setEnabled(true);
							
			
			EnsembleWorker_Base worker = m_sequence.worker(index);						 
			
			if (worker.hasEditorWidget()) {
				setBottomComponent(worker.editorWidget());
			} 
			
			
			prepToggle(worker);
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}

}
