/*
 * Shows a modal list of the subdirectories under the project's version container, and lets the
 * user switch to one or create a new one. A new version gets a geometry database built from the
 * current shot and receiver tables, plus a copy of the DelayTime subdirectory. The project then
 * switches to it and saves a history entry. m_versionList keeps the names in list order, so a
 * selected index maps straight to a name.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class VersionManagerDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected RefractionStaticsProject m_project;
	protected JButton m_btnCancel = new JButton("Cancel");
	protected JList m_list = new JList();
	protected JLabel m_selLabel = new JLabel();
	protected JButton m_newButton;
	protected JButton m_openButton;
	protected ArrayList<String> m_versionList;
	
    public VersionManagerDialog()
    {
    	try
    	{
    		m_project = RefractionStaticsProject.singleton();
    	
	        getContentPane().setLayout(new BorderLayout());
	
	        LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	        String s = "<HTML>Each version shares the same trace table. </HTML>";
	        JLabel lbl = new JLabel(s);
	        main.addComponent(lbl, 0);
	        
	        m_project = RefractionStaticsProject.singleton();
	        
	        m_selLabel.setText("Current version: " + m_project.versionName());
	        m_selLabel.setForeground(Color.BLUE);
	        Tools_FontChanger.changeSizeOfFont(m_selLabel, 1);
	        m_selLabel.setBorder(BorderFactory.createRaisedBevelBorder());
	        main.addComponent(m_selLabel, 0);
	        main.addComponent(new JScrollPane(m_list), 10);
	        
	        m_newButton = main.createButton("Create a new version", this, 0);
	        m_openButton = main.createButton("Open selected version", this, 0);
	        reloadList();
	        
	        LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	        bottom.addStretch(10);
	        bottom.addComponent(m_btnCancel, 0);
	        bottom.addStretch(10);
	
	        m_btnCancel.addActionListener(this);
	
	        getContentPane().add(main, BorderLayout.CENTER);
	        getContentPane().add(bottom, BorderLayout.SOUTH);
	
	        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
	        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	        pack();
	        setTitle("Version manager");
	        setLocationRelativeTo(null);
	        // Because the dialog is application-modal, setVisible(true) blocks until it is
	        // disposed, and the constructor returns only after that.
	        setVisible(true);
       	 	requestFocus();
    	}
        catch (Exception error)
        {
       	 ExceptionMonitor.add(error);
        }
    }
    
    protected void reloadList()
    {
    	try 
    	{
    		String parentPath = m_project.versionContainerPath();
    		m_versionList = Tools_FileSystem.subdirectories(parentPath, false);
			m_list.setListData(m_versionList.toArray());
		} 
    	catch (Exception error) {ExceptionMonitor.add(error);}
    }//end sub
    
    public void handleGenericObjectListener(Object sender, Object data){
    	}
    
    /**
     * An empty or cancelled name returns before anything is written. Otherwise the steps run in
     * order: make the directory, capture the current version, reload data, fill the new
     * geometry.db, copy DelayTime, switch versions, then log.
     */
    protected void createNewVersion() 
    {
    	try 
    	{
			JOptionPane.showMessageDialog(null, 
					"The new version will initially be \n a carbon-copy of the current version", 
					"", JOptionPane.INFORMATION_MESSAGE);
			
			String newVersionName = JOptionPane.showInputDialog(null,
					"Name of the new version (no spaces or special characters)", 
					"New Version Name",
					JOptionPane.PLAIN_MESSAGE);
			
			// showInputDialog returns null when the user cancels.
			if (newVersionName == null) return;
			if (newVersionName.length() < 1) return;
			
			String parentPath = m_project.versionContainerPath();
			
			String newVersionPath = Tools_FileSystem.confirmSubDirectoryExists(parentPath, newVersionName);
			// A null path means the directory could not be made; the user is told and nothing else
			// happens.
			if (newVersionPath == null)
			{
				JOptionPane.showMessageDialog(null,
						"Failed to create new directory for version", 
						"Failed", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Read before versionSelect, which changes which version the project reports as
			// current.
			String currentVersionPath = m_project.versionPath();
    		String currentVersionName = m_project.versionName();
			
			m_project.reloadAllData();
			
			// copy the shot and receiver geometry into the new version's database
			String fileNameDB = newVersionPath + "/geometry.db";
			IDatabaseConnection geometryConn = Tools_JDBC.getConnection(false, fileNameDB);
			
			// Each table's structure is created in the new database before its rows are appended,
			// shots first, then receivers.
			geometryConn.createDatabaseTable(m_project.shotTable());
			geometryConn.appendTable(m_project.shotTable(), 0);
			
			geometryConn.createDatabaseTable(m_project.receiverTable());
			geometryConn.appendTable(m_project.receiverTable(), 0);
			
			// Drops the only local reference to the connection and requests garbage collection
			// before the directory copy.
			geometryConn = null;
			System.gc();
			
			Tools_FileSystem.copySubdirectory(currentVersionPath, newVersionPath, "DelayTime");
			
			m_project.versionSelect(newVersionName);
				
			// Fetched after the switch; it records the old and new names captured earlier.
			History hist = RefractionStaticsProject.delayTimeData().getHistory();
	        hist.addWithTime("************ NEW VERSION CREATED ***************");
	        hist.add("Original version name: " + currentVersionName);
	        hist.add("New version name: " + newVersionName);
	        hist.save();

	        dispose();
		} 
    	catch (Exception error) {ExceptionMonitor.add(error);}
    }//end sub

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
        	// With no selection, getSelectedIndex is -1, the get throws, and the exception goes to
        	// ExceptionMonitor with the dialog left open. Choosing the current version also
        	// returns without closing.
        	if (e.getSource() == m_openButton)
        	{
        		int index = m_list.getSelectedIndex();
        		String v = m_versionList.get(index);
        		if (v.equalsIgnoreCase(m_project.versionName())) return;
        		m_project.versionSelect(v);
        		dispose();
        		return;
        	}//end if
        	if (e.getSource() == m_newButton)
        	{
        		createNewVersion();
        		return;
        	}//end if
        	// Other sources are ignored; only Cancel closes here.
        	if (e.getSource() != m_btnCancel) return;
        	dispose();
        }
        catch (Exception error)
        {
           ExceptionMonitor.add(error);
        }
    }//end sub
}
