/*
 * Swing panel that lists jobs in a JTable backed by a JobTableModel, with a button row above it.
 * The "Refresh Table" button clears the file monitor's cached job states, "Launch Test Job"
 * prepares a test worker's scratch directory, and pressing Delete with rows selected passes those
 * rows to the table model for deletion. The "Kill Job" column is drawn and edited by its own
 * button renderer and editor.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//===========================================================================//
//===========================================================================//
//===========================================================================//
//This class represents a basic GUI for the job manager
//Shows job state for all jobs
//Allows selection of job and deletion of job


//===========================================================================//
public class JobManagerPanel extends JPanel implements ActionListener, ListSelectionListener, KeyListener
{
	JButton _btnAddTestJob;
	JButton _btnRefreshTable;
	
	LinearLayoutWidget _topWidget;
	JTable _table;
	JobTableModel _jobTableModel;
	
	
	
	
	//===========================================================================//
	public JobManagerPanel()
	{
		try
		{
			//----------------------------------------------------------------//
			setLayout(new BorderLayout());
			
			//----------------------------------------------------------------//
			_topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			// The panel registers itself as the listener for both buttons, so actionPerformed
			// tells them apart by comparing the event source.
			_btnAddTestJob = _topWidget.createButton("Launch Test Job", this, 1);
			_btnRefreshTable = _topWidget.createButton("Refresh Table", this, 1);
			add(_topWidget, BorderLayout.NORTH);
			
			//----------------------------------------------------------------//
			_jobTableModel = new JobTableModel();
			_table = new JTable(_jobTableModel);
			// A single contiguous range can be selected, so getSelectedRows returns consecutive
			// indices such as {2, 3, 4}.
			_table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			_table.getSelectionModel().addListSelectionListener(this);
			_table.addKeyListener(this);
			// getColumn looks the column up by its header identifier and throws
			// IllegalArgumentException if the model has no "Kill Job" column. That exception lands
			// in the catch below and leaves the panel without its scroll pane.
			_table.getColumn("Kill Job").setCellRenderer(new KillButtonRenderer());
			_table.getColumn("Kill Job").setCellEditor(new KillButtonEditor(new JCheckBox()));
			JScrollPane scroll = new JScrollPane(_table);
			add(scroll, BorderLayout.CENTER);
		}
		catch (Exception error)
		{
			// Construction errors are logged instead of thrown, so the caller still receives a
			// panel that may be only partly built.
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	void refreshTable()
	{
		try
		{
			//Tell job table model to update its data
			_jobTableModel.updateData();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == _btnAddTestJob)
			{
				boolean bRunInExe = true;
				Worker_TestA worker = new Worker_TestA();
				// Only the scratch directory is prepared here; this handler does not start the
				// worker.
				Worker_TestA.prepareScratchDirectory(worker);
			}
			// reset sets the last scan time to the epoch and empties the hash. The next timer scan
			// therefore rereads every .state file, since any modified time is at least 0, and
			// reports each job as new.
			if(e.getSource() == _btnRefreshTable)
			{
				//Reset job state file monitor, forcing it to refresh list of jobs
				JobManager.singleton().getFileMonitor().reset();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			if(e.getSource() == _table)
			{
				
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	@Override
	public void keyTyped(KeyEvent e)
	{
		
	}

	//===========================================================================//
	@Override
	public void keyPressed(KeyEvent e)
	{
		try
		{
			int iKeyCode = e.getKeyCode();
			// The check runs in keyPressed because keyTyped is left empty. With nothing selected,
			// an empty array is passed on.
			if(iKeyCode == 127) //delete key is pressed
			{
				//Get list of selected rows
				int[] selectedRows = _table.getSelectedRows();
				
				//Send the selected rows to the job table model to delete the
				//appropriate jobs
				_jobTableModel.deleteSelectedRows(selectedRows);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	@Override
	public void keyReleased(KeyEvent e)
	{
		
	}

}
