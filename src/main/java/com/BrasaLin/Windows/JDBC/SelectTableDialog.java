/*
 * Shows a modal list of the given database's table names and hands the choice back through
 * SharedApplicationData.singleton().SharedString: the picked name on selection, or null when Close
 * is pressed. Because the dialog is modal and made visible at the end of the constructor, the
 * constructor returns only after the dialog is disposed, so a caller can read SharedString right
 * after constructing it.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectTableDialog extends JDialog implements ActionListener, ListSelectionListener
{
	protected LinearLayoutWidget m_buttonPanel=
		new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected JButton m_btnCancel=new JButton("Close");
	protected JList m_tableList=new JList();
	/**
	 * Kept in the same order as the list data, so a selected index maps straight to a table name.
	 */
	protected ArrayList<String> m_tables=new ArrayList<String>();
	protected IDatabaseConnection m_database;
	public SelectTableDialog(Frame parent, String title, IDatabaseConnection database)
	{
		super(parent, title, true); // modal
		try
		{
			m_database=database;
			
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(new JScrollPane(m_tableList), BorderLayout.CENTER);
			m_tableList.addListSelectionListener(this);
			m_tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			m_tables=database.getTableNames();
			m_tableList.setListData(m_tables.toArray());
			
			m_buttonPanel.addStretch(12);
			m_buttonPanel.addComponent(m_btnCancel, 0);
			m_buttonPanel.addStretch(12);
			m_btnCancel.addActionListener(this);
			this.getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			setSize(300, 380);
			setLocationRelativeTo(null);
			setVisible(true);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * One click picks a table and closes the dialog at once; index -1, reported when the selection
	 * is cleared, is ignored.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			int index=m_tableList.getSelectedIndex();
			if (index>=0)
			{
				SharedApplicationData.singleton().SharedString=m_tables.get(index);
				this.dispose();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource()==m_btnCancel)
			{
				SharedApplicationData.singleton().SharedString=null;
				this.dispose();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
