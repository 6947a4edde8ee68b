/*
 * Shows the progress of an action sequence that runs on an Action_Thread and lets the user stop
 * it. startJob builds the thread and starts a 500 ms Swing timer. The first tick starts the
 * thread, and later ticks refresh the status table, labels and two progress bars through
 * updateGUI. Once the thread is no longer alive and reports finished, the timer stops and the
 * thread reference is dropped. The widget then unlocks shared components, notifies the sequence
 * and broadcasts a reload of all gathers. The static SharedApplicationData.JobRunning flag is set
 * while a job is being polled and cleared when it ends or there is no thread.
 */
package com.BrasaLin.Windows.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Messenger;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Action_Thread;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Volume.VolumeProject;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the progress of a running action sequence and lets the user stop it.
 */
public class ActionSequence_InternalWidget extends JSplitPane 
	implements ActionListener
{

	public enum UseWhichProject {Refraction, Volume};
	/**
	 * Chooses which project singleton supplies the sequence when startJob receives null.
	 */
	public UseWhichProject WhichProject=UseWhichProject.Refraction;

	
	/**
	 * Each tick calls actionPerformed on the Swing event thread, so the thread is polled and all
	 * labels are updated there.
	 */
	protected Timer m_timer = new Timer(500, this);
	/**
	 * Stays false until the first timer tick has started the thread.
	 */
	protected boolean m_bStartedThread = false;
	protected int m_timerCount = 0;
	protected Action_Thread m_thread;


	public ActionSequence_InternalWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {

			setLeftComponent(createLeft());
			setRightComponent(createRight());
			
		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	
	protected ScrollTable m_table = new ScrollTable();
	protected JProgressBar m_progressBar = new JProgressBar();
	protected JProgressBar m_subtaskprogressBar = new JProgressBar();
	protected JLabel m_actionDescriptionLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel m_mainStatusLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel m_subStatusLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel m_timeLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel m_etaLabel = new JLabel("", SwingConstants.CENTER);
	protected JButton m_stopCurrentActionButton = new JButton("Stop current action");
	protected JButton m_kilAllButton = new JButton("Stop all actions");

	
	protected JComponent createLeft()
	{
		try {
			JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			
			// create the table
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);
			main.addComponent(m_table, 10);
				m_table.table().setModel(new DefaultTableModel());
				
			m_actionDescriptionLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			m_actionDescriptionLabel.setForeground(Color.blue);
			
			m_progressBar.setMinimum(0);
			// The bars run from 0 to 1000 so they can show tenths of a percent.
			m_progressBar.setMaximum(1000);
			m_progressBar.setStringPainted(true);
			m_subtaskprogressBar.setMinimum(0);
			m_subtaskprogressBar.setMaximum(1000);
			m_subtaskprogressBar.setStringPainted(true);
				
			// Each grid row puts a caption in column 0 and its value component in column 1.
			GridLayoutWidget gb = main.createGridLayoutWidget(3, null, 0);
			int row = 0;
			gb.createLabel("Current action:", row, 0, 3, 4);
			gb.addComponent(m_actionDescriptionLabel, row, 1, 1.0, 10.0);
			row++;
			
			gb.createLabel("Status:", row, 0, 3, 4);
			gb.addComponent(m_mainStatusLabel, row, 1, 1.0, 10.0);
			row++;
			
			gb.createLabel("Status:", row, 0, 3, 4);
			gb.addComponent(m_subStatusLabel, row, 1, 1.0, 10.0);
			row++;
			
			gb.createLabel("Time, memory:", row, 0, 3, 4);
			gb.addComponent(m_timeLabel, row, 1, 1.0, 10.0);
			row++;
			
			gb.createLabel("Estimated time left:", row, 0, 3, 4);
			gb.addComponent(m_etaLabel, row, 1, 1.0, 10.0);
			row++;
			
			gb.createLabel("Progress:", row, 0, 3, 4);
			gb.addComponent(m_progressBar, row, 1, 1.0, 10.0);
			row++;

			gb.createLabel("Subtask Progress:", row, 0, 3, 4);
			gb.addComponent(m_subtaskprogressBar, row, 1, 1.0, 10.0);
			// The two stop buttons are enabled by updateGUI only while the thread is alive.
			row++;
			
			m_stopCurrentActionButton.addActionListener(this);
			m_kilAllButton.addActionListener(this);
			LinearLayoutWidget w = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
				w.addComponent(m_stopCurrentActionButton,  0);
				w.addComponent(m_kilAllButton,  0);
				w.addStretch(10);

			Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
			
			// bottom
			LinearLayoutWidget bottom = LinearLayoutWidget.vert(3, null);

			// return
			splitter.setTopComponent(main);
			splitter.setBottomComponent(bottom);
			splitter.setDividerLocation(0.5);
			return splitter;
			
		}catch(Exception ex) { ExceptionMonitor.add(ex); return null; }
	}
	
	
	
	protected JComponent createRight()
	{
		try {

			LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);

			return main;

		}catch(Exception ex) { ExceptionMonitor.add(ex); return null; }
	}
	
	
	/******************************************************************
	 * 
	 *  actions
	 * 
	 ******************************************************************/

	public void startJob(Action_Sequence actionSequence)
	{
		try {
			// A null argument means the sequence is taken from the project selected by
			// WhichProject.
			Action_Sequence sequence=null;
			if(actionSequence==null)	{
				if(WhichProject==UseWhichProject.Refraction) sequence = RefractionStaticsProject.singleton().actionSequence();
				if(WhichProject==UseWhichProject.Volume)	sequence = VolumeProject.singleton().actionSequence();
			}
			else
				sequence=actionSequence;
		
		// The thread is only created here; the next timer tick starts it, and the first running
		// updateGUI attaches its table model.
		m_bStartedThread = false;
		m_firstUpdate = true;
		m_thread = new Action_Thread();
		
		m_thread.setSequence(sequence);
		m_timer.start();
		
		}catch(Exception ex) { ExceptionMonitor.add(ex); }		
	}
	
	
	
	
	
	protected boolean m_firstUpdate = false;
	/**
	 * Refreshes the display from the thread's messenger. When no thread is alive, the display is
	 * reset and shows "Finished". Otherwise, only the parts whose modified flags are set are
	 * changed.
	 */
	protected void updateGUI()
	{
		try {
			boolean running = false;
			if(m_thread != null)
				running = m_thread.isAlive();
	
			m_stopCurrentActionButton.setEnabled(running);
			m_kilAllButton.setEnabled(running);

			if(!running)
			{
				m_table.table().setModel(new DefaultTableModel());
				m_progressBar.setValue(0);
				m_subtaskprogressBar.setValue(0);
				m_mainStatusLabel.setText("");
				m_subStatusLabel.setText("");
				m_timeLabel.setText("");
				m_actionDescriptionLabel.setText(" Finished ");
				
				return;
			}
			
			
			Action_Messenger messageServer = m_thread.messenger();
			
			// on the first update, hookup the table to the messenger
			if(m_firstUpdate)
			{
				// Done once per job: the table switches to the thread's model, and the
				// description, message, run-time and status columns get minimum widths from the
				// thread's column indices.
				m_table.table().setModel(m_thread.tableModel());
				m_table.table().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				m_table.table().getColumnModel().getColumn(m_thread.m_colIndex_Description).setMinWidth(160);
				m_table.table().getColumnModel().getColumn(m_thread.m_colIndex_Message).setMinWidth(160);
				m_table.table().getColumnModel().getColumn(m_thread.m_colIndex_RunTime).setMinWidth(110);
				m_table.table().getColumnModel().getColumn(m_thread.m_colIndex_Status).setMinWidth(80);	
			}	
			
			
			// update the table
			if(messageServer.tableModified())
			{
				// Clearing the flag after the refresh keeps the next tick from repainting
				// unchanged data.
				m_thread.tableModel().fireTableDataChanged();
				messageServer.setTableModified(false);
			}
			
			// update messages
			m_firstUpdate = false;
			
			// The description slot feeds the action label and the first two status slots the two
			// status labels. Each label changes only when its slot is flagged modified.
			if(messageServer.messageModified(Action_Messenger.Index_Description)) 
				m_actionDescriptionLabel.setText(messageServer.message(Action_Messenger.Index_Description));
			if(messageServer.messageModified(Action_Messenger.Index_Status1)) 
				m_mainStatusLabel.setText(messageServer.message(Action_Messenger.Index_Status1));
			if(messageServer.messageModified(Action_Messenger.Index_Status2)) 
				m_subStatusLabel.setText(messageServer.message(Action_Messenger.Index_Status2));
	
			m_timeLabel.setText(messageServer.getTimeMem());
			m_etaLabel.setText(messageServer.getTimeLeft());
			
			if(messageServer.percentModified())
			{
				// The percent is scaled to the 0..1000 bar range and clamped: 45.67 becomes 456
				// and shows as "45.6%", while 120 becomes 1000 and shows as "100.0%".
				int v = (int)(10. * messageServer.percentDone());
				v = Math.max(v, 0);
				v = Math.min(v, 1000);
				m_progressBar.setValue(v);
				m_progressBar.setString(Double.toString(v/10.) + "%");
			}
			
			// update subtask 
			if(messageServer.subtaskpercentModified())
			{
				// The same scaling and clamping as the main bar, applied to the subtask percent.
				int v = (int)(10. * messageServer.subtaskpercentDone());
				v = Math.max(v, 0);
				v = Math.min(v, 1000);
				m_subtaskprogressBar.setValue(v);
				m_subtaskprogressBar.setString(Double.toString(v/10.) + "%");
			}
		
		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected boolean m_bThreadFinishedCalled = false;
	protected int m_numBadPrint = 0;
	protected int m_numPrintThreadFinished =0;
	/**
	 * Handles the two stop buttons and drives the job life cycle on each timer tick.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try {
			
			if(e.getSource() == m_stopCurrentActionButton) {
				if(m_thread != null)
					m_thread.stopCurrentAction();
				return;
			}
			if(e.getSource() == m_kilAllButton) {
				if(m_thread != null)
					m_thread.stopAllActions();
				return;
			}
				
	
			// Only timer ticks go further; stop requests are forwarded to the thread and nothing
			// else changes.
			if(e.getSource() != m_timer)
				return;

				
			// With no thread there is nothing to poll, so the job flag is cleared and the timer
			// stops.
			if(m_thread==null)
			{
				SharedApplicationData.JobRunning=false;
				m_timer.stop();
				return;
			}
			
			// start thread on timer event
			if( m_thread!= null && m_bStartedThread == false)
			{
				// Setting the flag first ensures the thread is started only once, even though
				// ticks keep arriving.
				m_bStartedThread = true;
				SharedApplicationData.JobRunning = true;
				m_thread.startThread();
				updateGUI();
				System.out.println("ActionSequence_InternalWidget: just started thread");
				return;
			}
			
			
			boolean isfinished=false;
			if(m_thread != null) isfinished =  !m_thread.isAlive();
			
			// If the thread has stopped but finished() is still false, the tick does nothing and
			// the timer keeps polling until finished() is true.
			if(isfinished)
			{
				if(m_thread.finished())
				{					
					// Both counters cap their console messages at ten lines each.
					if(m_numPrintThreadFinished<10)//only want to print this 10 times
					{
						m_numPrintThreadFinished++;
						System.out.println("m_timer event, m_thread.finished() called");
					}
					
					if(m_bThreadFinishedCalled==true && m_numBadPrint<10){  // only want to print this 10 times
							System.out.println("m_timer event, m_thread.finished() function, m_bThreadFinishedCalled alrady true???");
							m_numBadPrint++;
						}
					
					m_bThreadFinishedCalled=true;
					SharedApplicationData.JobRunning = false;
					m_timer.stop();
					// The sequence is kept before the thread reference is dropped, so it can still
					// be notified; updateGUI then sees a null thread and shows the finished state.
					Action_Sequence sequence = m_thread.sequence();
					m_thread = null;

					updateGUI();
	
					// The component manager may be absent, in which case unlocking is skipped.
					if(SharedApplicationData.singleton().getComponentManager() != null)
						SharedApplicationData.singleton().getComponentManager().unlockAllComponents();					

					sequence.sendSequenceFinished();
					sequence.clearListeners();
					
					System.out.println("ActionSequence_InternalWidget: Messenger.broadcastReloadAllGathers(null)");
					Messenger.broadcastReloadAllGathers(null);
				}				
				return;
			}
			
			// While the thread runs, every tick marks the job as running and refreshes the
			// display.
			SharedApplicationData.JobRunning = true;
			updateGUI();
			
		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	
}
