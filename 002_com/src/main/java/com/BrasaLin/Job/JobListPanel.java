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

public class JobListPanel extends JPanel implements ActionListener, ListSelectionListener, KeyListener
{
	public JobListPanel()
	{
		try
		{
			setLayout(new BorderLayout());
			
			toolbar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			addButton = toolbar.createButton(JobListPanel.labels[2], this, 1);
			refreshButton = toolbar.createButton(JobListPanel.labels[0], this, 1);
			add(toolbar, JobListPanel.labels[5]);
			
			model = new JobTableModel();
			table = new JTable(model);
			table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			table.getSelectionModel().addListSelectionListener(this);
			table.addKeyListener(this);
			
			table.getColumn(JobListPanel.labels[3]).setCellRenderer(new KillButtonRenderer());
			table.getColumn(JobListPanel.labels[1]).setCellEditor(new KillButtonEditor(new JCheckBox()));
			
			JScrollPane scrollPane = new JScrollPane(table);
			add(scrollPane, JobListPanel.labels[4]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	void reload()
	{
		try
		{
			model.refresh();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == addButton)
			{
				boolean slowJob = true;
				
				JobWizard wizard = new JobWizard();
				
				JobWizard.show(wizard);
			}
			if(e.getSource() == refreshButton)
			{
				reload();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			if(e.getSource() == table)
			{
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void keyTyped(KeyEvent e)
	{
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		try
		{
			int keyCode = e.getKeyCode();
			if(keyCode == 127)
			{
				int[] selectedRows = table.getSelectedRows();
				model.haltSelected(selectedRows);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void keyReleased(KeyEvent e)
	{
	}
	
	LinearLayoutWidget toolbar;
	JobTableModel model;
	JTable table;
	JButton addButton;
	JButton refreshButton;
	private static final String[] labels;
	
	// Decodes the packed label texts, which are stored in two parts with different keys
	static
	{
		String[] decoded = new String[6];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\r';
		int pos = -1;
		int key = 1;
		boolean secondPart = false;
		
		while(true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int k = 0; k < chars.length; k++)
			{
				int mask;
				switch(k % 7)
				{
					case 0:
						mask = 25;
						break;
					case 1:
						mask = 77;
						break;
					case 2:
						mask = 95;
						break;
					case 3:
						mask = 98;
						break;
					case 4:
						mask = 37;
						break;
					case 5:
						mask = 12;
						break;
					default:
						mask = 108;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			if((pos += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if(secondPart)
			{
				break;
			}
			
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0006';
			pos = -1;
			key = 110;
			secondPart = true;
		}
		
		labels = decoded;
	}
}
