/*
 * Modal dialog that runs an Action_Sequence on an Action_Thread and shows its progress in an
 * ActionSequence_Widget. Each constructor builds the thread and widget, hands over the sequence
 * (or the project's own sequence if none is given), starts a one-second Swing timer and opens the
 * dialog. All later work happens in the timer handler: it skips the first tick, starts the thread
 * on the second, then polls the widget each second until the thread has finished, when it stops
 * the timer and closes the dialog.
 */
package com.BrasaLin.Windows.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Action_Thread;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class Dialog_ActionSequence extends JDialog implements ActionListener
	{
	/**
	 * The dialog is the listener both for these one-second ticks and for the Close button, so
	 * actionPerformed tells them apart by event source.
	 */
	protected javax.swing.Timer m_timer 						  = new javax.swing.Timer( 1000, this );
	protected boolean m_bStartedThread							  = false;
	/**
	 * Counts timer ticks, so the first tick can be passed over.
	 */
	protected int m_timerCount									  = 0;
	protected ActionSequence_Widget m_actionWidget;
	protected JButton m_btnClose								  = new JButton( "Close" );
	protected Action_Thread m_thread;
	//				
	// Constructors
	//
	//==================================================================================================================
	public Dialog_ActionSequence(  Action_Sequence sequence )
		{
		try
			{
			getContentPane( ).setLayout( new BorderLayout( ) );
			
			m_thread		= new Action_Thread( );
			m_actionWidget	= new ActionSequence_Widget( m_thread );
			getContentPane( ).add( m_actionWidget, BorderLayout.CENTER );
			
			LinearLayoutWidget w = new LinearLayoutWidget(  LinearLayoutWidget.Direction.Horizontal, 3, null  );
			w.addStretch( 10 );
			w.addComponent(  m_btnClose, 0   );
			w.addStretch( 10 );
			
			m_btnClose.setEnabled( false );
			m_btnClose.addActionListener( this );
			
			this.getContentPane( ).add( w, BorderLayout.SOUTH );
			
			if (sequence == null)
				sequence = RefractionStaticsProject.singleton( ).actionSequence( );
			
			// Set the sequence and start the timer; the thread is started on a later tick.
			
			m_thread.setSequence( sequence );
			m_timer.start( );
			// The height grows with the number of actions, which is about one table row each: 10
			// actions give 450 + 140 = 590 pixels.
			int h = 450 + 14 * sequence.size( );
			this.setSize(  700, h );
			setLocationRelativeTo( null );  
			this.setTitle( "Project: " + RefractionStaticsProject.singleton( ).name( ) );
			this.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
			this.setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
			// Because the dialog is modal, setVisible(true) does not return until the dialog is
			// disposed, while Swing keeps delivering timer events meanwhile.
			this.setVisible( true );
			requestFocus( );
			}
		catch(  Exception ex   )
			{
			ExceptionMonitor.add(  ex   );
			}
		}//Dialog_ActionSequence
	//==================================================================================================================
	public Dialog_ActionSequence(  Action_Sequence sequence, String name )
		{
		// Builds the same dialog as the constructor above, except that the title uses the given
		// name instead of the project's name.
		try
			{
			getContentPane( ).setLayout( new BorderLayout( ) );
			
			m_thread		= new Action_Thread( );
			m_actionWidget	= new ActionSequence_Widget( m_thread );
			getContentPane( ).add( m_actionWidget, BorderLayout.CENTER );
			
			LinearLayoutWidget w = new LinearLayoutWidget(  LinearLayoutWidget.Direction.Horizontal, 3, null  );
			w.addStretch( 10 );
			w.addComponent(  m_btnClose, 0   );
			w.addStretch( 10 );
			
			m_btnClose.setEnabled( false );
			m_btnClose.addActionListener( this );
			
			this.getContentPane( ).add( w, BorderLayout.SOUTH );
			
			if (sequence == null)
				sequence = RefractionStaticsProject.singleton( ).actionSequence( );
			
			// Set the sequence and start the timer; the thread is started on a later tick.
			
			m_thread.setSequence( sequence );
			m_timer.start( );
			int h = 450 + 14 * sequence.size( );
			this.setSize(  700, h );
			setLocationRelativeTo( null );  
			this.setTitle( "Project: " + name );
			this.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
			this.setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
			this.setVisible( true );
			requestFocus( );
			}
		catch(  Exception ex   )
			{
			ExceptionMonitor.add(  ex   );
			}
		}//Dialog_ActionSequence
	//==================================================================================================================
	public void actionPerformed(  ActionEvent e )
		{
		try
			{
			if (e.getSource( ) == m_timer)
				{
				m_timerCount++;
				// On the first tick nothing happens, so the thread starts on the second tick,
				// about two seconds after the dialog opens.
				if (m_timerCount <= 1)
					return;
				
				if(!m_bStartedThread)
					{
					System.out.println(" ==> Timer m_bStartedThread");
					// Set before the thread starts, so later ticks never start it a second time.
					m_bStartedThread = true;
					m_thread.startThread( );
					return;
					}
				else if (m_thread.isAlive( ) )
					{
					// While the thread runs, each tick copies its latest progress into the widget.
					m_actionWidget.updateGUI( );
					return;
					}
				else if (m_thread.finished( ) )
					{
					// One last update puts the finished state in the widget before the timer stops
					// and dispose() closes the dialog, which also lets the constructor's
					// setVisible call return.
					System.out.println( " ==> Timer thread.finished()" );
					m_actionWidget.updateGUI( );
					m_timer.stop( );
					m_btnClose.setEnabled( true );
					dispose( );
					return;
					}
				}
			else if (e.getSource( ) == m_btnClose)
				{
				// The Close button only closes the dialog; the handler does not act on the thread.
				dispose( );
				}
			}
		catch(  Exception ex   )
			{
			ExceptionMonitor.add(  ex   );
			}
		}//actionPerformed
	}
