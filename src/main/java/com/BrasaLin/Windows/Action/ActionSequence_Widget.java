/*
 * Shows the live progress of an Action_Thread: a table bound to the thread's own table model,
 * labels for the current action, two status lines, time and memory, time left, a progress bar, and
 * buttons that stop the current action or all actions. The widget does not refresh itself; a
 * caller polls updateGUI, which reads the thread's messenger and copies across only what the
 * thread has flagged as changed. After the thread has finished, the first call clears the readouts
 * once and shows " Finished ". Errors in the constructor, the button handler and updateGUI are
 * passed to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Messenger;
import com.BrasaLin.Action.Action_Thread;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;

public class ActionSequence_Widget extends LinearLayoutWidget implements ActionListener
					{
					/**
					 * The thread whose messenger and table model feed every control here, and
					 * which the stop buttons act on.
					 */
					protected Action_Thread m_thread;
					protected ScrollTable m_table							  = new ScrollTable( );
					/**
					 * Runs from 0 to 1000, so each step is a tenth of a percent.
					 */
					protected javax.swing.JProgressBar m_progressBar			  = new JProgressBar( );
					protected javax.swing.JLabel m_actionDescriptionLabel		  = new JLabel( "", JLabel.CENTER );
					protected javax.swing.JLabel m_mainStatusLabel				  = new JLabel( "", JLabel.CENTER );
					protected javax.swing.JLabel m_subStatusLabel				  = new JLabel( "", JLabel.CENTER );
					protected javax.swing.JLabel m_timeLabel					  = new JLabel( "", JLabel.CENTER );
					protected javax.swing.JLabel m_etaLabel					  = new JLabel( "", JLabel.CENTER );
					protected javax.swing.JButton m_stopCurrentActionButton		  = new JButton( "Stop current action" );
					protected javax.swing.JButton m_kilAllButton				  = new JButton( "Stop all actions" );
					/**
					 * Becomes true once the finished readouts have been shown, so later polls
					 * leave them alone.
					 */
					protected boolean m_firstFinishedUpdate						  = false;
	
	public ActionSequence_Widget( Action_Thread thread  ) 
		{
		super(  LinearLayoutWidget.Direction.Vertical, 3, null );
		
		try
			{
			m_thread	= thread;
			
			this.addComponent( m_table, 10 );
			m_table.table( ).setModel( thread.tableModel( ) );
			// With resizing off, the JTable keeps each column at its width instead of squeezing
			// all columns into the visible width, so the minimum widths below take effect.
			m_table.table( ).setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
			// The column indices are read from the thread, so these widths follow the layout of
			// the thread's table model.
			m_table.table( ).getColumnModel( ).getColumn(  thread.m_colIndex_Description ).setMinWidth( 180 );
			m_table.table( ).getColumnModel( ).getColumn(  thread.m_colIndex_Message ).setMinWidth( 180 );
			m_table.table( ).getColumnModel( ).getColumn(  thread.m_colIndex_RunTime ).setMinWidth( 130 );
			m_table.table( ).getColumnModel( ).getColumn(  thread.m_colIndex_Status ).setMinWidth( 80 );
			
			m_actionDescriptionLabel.setBorder( BorderFactory.createRaisedBevelBorder( ) );
			m_actionDescriptionLabel.setForeground( java.awt.Color.blue );
			m_progressBar.setMinimum( 0 );
			m_progressBar.setMaximum( 1000 );
			m_progressBar.setStringPainted( true );
			
			GridLayoutWidget gb	= this.createGridLayoutWidget( 3, null, 0 );
			int row				= 0;
			
			gb.createLabel( 
							"Current action:",
							row, 0, 3, 4 );
			// Each value goes in column 1 of the row its caption was given, and row++ then moves
			// the next pair down one row.
			gb.addComponent(  m_actionDescriptionLabel, row++, 1, 1.0, 10.0 );
			
			gb.createLabel( 
							"Status:",
							row, 0, 3, 4 );
			gb.addComponent(  m_mainStatusLabel, row++, 1, 1.0, 10.0 );
			
			gb.createLabel( 
							"Status:",
							row, 0, 3, 4 );
			gb.addComponent(  m_subStatusLabel, row++, 1, 1.0, 10.0 );
			
			gb.createLabel( 
							"Time, memory:",
							row, 0, 3, 4 );
			gb.addComponent(  m_timeLabel, row++, 1, 1.0, 10.0 );
			
			gb.createLabel( 
							"Estimated time left:",
							row, 0, 3, 4 );
			gb.addComponent(  m_etaLabel, row++, 1, 1.0, 10.0 );
			
			gb.createLabel( 
							"Progress:",
							row, 0, 3, 4 );
			gb.addComponent(  m_progressBar, row++, 1, 1.0, 10.0 );
			
			Tools_FontChanger.changeSizeOfFont(  gb, 2, null, true );
			
			m_stopCurrentActionButton.addActionListener( this );
			m_kilAllButton.addActionListener( this );
			
			LinearLayoutWidget w = this.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null, 0 );
			w.addComponent( m_stopCurrentActionButton, 0 );
			w.addComponent( m_kilAllButton, 0 );
			w.addStretch( 10 );
			}
		catch  (Exception error)
			{
			// If any step fails, the rest of the layout is skipped and the widget is left partly
			// built.
			ExceptionMonitor.add( error );
			}
		}
	//==================================================================================================================
	public void actionPerformed(  ActionEvent e )
		{
		try
			{
			if (e.getSource( ) == m_stopCurrentActionButton)
				{
				// Both buttons only forward the request; how and when the actions stop is up to
				// the thread.
				m_thread.stopCurrentAction( );
				}
			else if (e.getSource( ) == m_kilAllButton)
				{
				m_thread.stopAllActions( );
				}
			}
		catch  (Exception error)
			{
			ExceptionMonitor.add( error );
			}
		}//actionPerformed
	//==================================================================================================================
	public void updateGUI( )
		{
		try
			{
			Action_Messenger messageServer	= m_thread.messenger( );	
			// The stop buttons are enabled only while the thread is alive, so they grey out before
			// it starts and after it ends.
			m_stopCurrentActionButton.setEnabled( m_thread.isAlive( ) );
			m_kilAllButton.setEnabled( m_thread.isAlive( ) );
			
			// Update table model.
			
			if (messageServer.tableModified( ))
				{
				// The table repaints only when the thread has marked its rows as changed, and the
				// flag is cleared so the next poll does not repaint again.
				m_thread.tableModel( ).fireTableDataChanged( );
				messageServer.setTableModified( false );
				}
		
			// Get the last message received from the thread and put it in controls so it can be viewed.
		
			if (m_thread.isAlive( ))
				{
				// Each text label is rewritten only when its message slot is flagged as modified.
				if (messageServer.messageModified( Action_Messenger.Index_Description ) )
					m_actionDescriptionLabel.setText( messageServer.message( Action_Messenger.Index_Description ) );
					
				if (messageServer.messageModified( Action_Messenger.Index_Status1 ) )
					m_mainStatusLabel.setText( messageServer.message( Action_Messenger.Index_Status1 ) );
					
				if (messageServer.messageModified( Action_Messenger.Index_Status2 ) )
					m_subStatusLabel.setText( messageServer.message( Action_Messenger.Index_Status2 ) );
		
				// Time and time left are refreshed on every poll, whether or not they changed.
				m_timeLabel.setText( messageServer.getTimeMem( ) );
				m_etaLabel.setText( messageServer.getTimeLeft( ) );

				if (messageServer.percentModified( ))
					{
					// The percent is scaled to tenths and clamped to the bar's range: 37.25 gives
					// 372, shown as "37.2%", and 120 is capped at 1000, shown as "100.0%".
					int v = (int) (10 * messageServer.percentDone( ));
					 v = Math.max( v, 0 );
					 v = Math.min( v, 1000 );
					m_progressBar.setValue( v );
					m_progressBar.setString(  Double.toString( v / 10.0 ) + "%" );
					}
				}
			else if (m_thread.finished(  ) && m_firstFinishedUpdate == false)
				{
				// Runs once, on the first poll after the thread stops being alive with finished()
				// true; if it is not alive but not finished either, nothing here changes.
				m_firstFinishedUpdate = true;
				Thread.State state = m_thread.getState( );
				System.out.println( "m_thread.finishedRunning()" + ", state = " + state.name( ) );
				m_progressBar.setValue( 0 );
				m_mainStatusLabel.setText( "" );
				m_subStatusLabel.setText( "" );
				m_timeLabel.setText( "" );
				m_actionDescriptionLabel.setText( " Finished " );
				m_thread.tableModel( ).fireTableDataChanged( );
				}
			}
		catch  (Exception error)
			{
			ExceptionMonitor.add( error );
			}
		}
	}
