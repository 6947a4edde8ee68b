/*
 * A modal dialog that lists the table names from a DatabaseConnection and stores the one the user
 * clicks in the shared SharedApplicationData.singleton().v field, or null on Cancel, then closes
 * itself. All the work happens in the constructor: it builds the list and button row, loads the
 * names and shows the dialog. Because the dialog is modal, setVisible blocks until one of the two
 * handlers calls dispose, so a caller can read v as soon as construction returns.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;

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

public class ListSelectionDialog extends JDialog implements ActionListener,ListSelectionListener
{
	protected LinearLayoutWidget buttonPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
	protected JButton cancelButton=new JButton(strings[0]);
	/**
	 * Single-selection list whose data comes from items in the same order, so a selected index is
	 * also a valid index into items.
	 */
	protected JList itemList=new JList<String>();
	protected ArrayList<String> items=new ArrayList<String>();
	protected DatabaseConnection database;




	public ListSelectionDialog(Frame owner,String modalityMessage,DatabaseConnection database)
	{
		// The true flag makes the dialog modal, which is why showing it has to be the last step of
		// the constructor.
		super(owner,modalityMessage,true);
		try
		{
			this.database=database;
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(new JScrollPane(this.itemList),strings[1]);
			this.itemList.addListSelectionListener(this);
			this.itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// If database is null or the call throws, the exception goes to ExceptionMonitor and
			// the dialog is never shown, leaving v unchanged.
			this.items=database.tableNames();
			this.itemList.setListData(items.toArray());
			this.buttonPanel.addStretch(12);
			this.buttonPanel.addComponent(this.cancelButton,0);
			this.buttonPanel.addStretch(12);
			this.cancelButton.addActionListener(this);
			this.getContentPane().add(this.buttonPanel,strings[2]);
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			this.setSize(300,380);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	
	
	
	/**
	 * There is no OK button: the first real selection commits at once. An index of -1 means the
	 * selection was cleared, and it is ignored.
	 */
	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		try
		{
			int selectedIndex=this.itemList.getSelectedIndex();
			if(selectedIndex<0){return;}
			SharedApplicationData.singleton().v=this.items.get(selectedIndex);
			this.dispose();
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	
	
	
	/**
	 * Cancel writes null so the caller can tell a cancel from a pick. Closing the window with its
	 * close box only disposes it and leaves v as it was.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			if(ae.getSource()==this.cancelButton)
			{
				SharedApplicationData.singleton().v=null;
				this.dispose();
			}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}



	/**
	 * The field initializers index into this table, and that works because the static block runs
	 * before any instance is built.
	 */
	private static final String[] strings;

	// String table, decoded once at class load
	static
	{
		String[] decoded=new String[3];
		int count=0;
		String data="";
		int[] mask={58,33,1,94,124,104,6};
		int segmentLength=5;
		int pos=0;
		while(true)
		{
			char[] chars=data.substring(pos,pos+segmentLength).toCharArray();
			for(int i=0;i<chars.length;i++){chars[i]=(char)(chars[i]^(99^mask[i%7]));}
			decoded[count++]=new String(chars).intern();
			pos+=segmentLength;
			if(pos>=data.length()){break;}
			// After the first segment, each segment is prefixed by one char whose code gives the
			// length of the next segment.
			segmentLength=data.charAt(pos);
			pos++;
		}
		strings=decoded;
	}
}
