/*
 * Modal dialog for merging several existing statics projects into a new one. It lists the
 * subdirectories of the statics project path, sorted by name. It enables "Launch merge" only while
 * the name widget accepts the name and at least one entry is selected. OK builds an
 * Action_MergeProjects with the parent path, the new name, the selected project names and the
 * trace-table flag, then wraps it in an Action_Sequence that callers read through sequence().
 * Cancel clears that sequence. showDialog reloads the list so the same instance can be shown
 * again.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Import.Action_MergeProjects;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportExistingProjectsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{
	//Components for the dialog
    protected JButton						m_btnOK               = new JButton("Launch merge");
    protected JButton						m_btnCancel           = new JButton("Cancel");
    /**
     * Selected by default in the constructor; its state is passed to the merge as
     * "MergeTraceTable".
     */
    protected JCheckBox						m_checkMergeTraceTable= new JCheckBox("Merge trace tables");
    
    protected ProjectNameSelectionWidget	m_nameWidget          = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
    protected JList<String>    				m_list                = new JList<>();
    protected DefaultListModel<String>      m_model               = new DefaultListModel<>();
    /**
     * Parallel to m_model: list row i corresponds to m_paths.get(i). Both hold bare subdirectory
     * names, not full paths.
     */
    protected ArrayList<String>       	 	m_paths               = new ArrayList<String>();
    
    public ImportExistingProjectsDialog()
    {
    	try
    	{
    		//Set things up
    	    getContentPane().setLayout(new BorderLayout());
    	    
    	    //Layout the middle of the dialog
    	    LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            // This warning is only displayed. Nothing in this dialog checks whether those projects
            // are open.
            String s1 = "<HTML><font size = \"5\" color=\"red\">You should close all open projects that will be used to create the new project. ";
            String s2 = "The program will not check to see if they are closed!</font></HTML>";
    	    String s = s1 + s2;
    	    JLabel lbl = new JLabel(s);
    	    lbl.setBorder(BorderFactory.createRaisedBevelBorder());
    	    middle.addComponent(lbl, 0);
    	    
    	    middle.createGapLabel(12);
    	    
    	    middle.addComponent(m_nameWidget, 0);
    	    middle.addComponent(new JLabel("Select projects"), 0);
    	    middle.addComponent(new JScrollPane(m_list), 10);
	    	// Every selection change re-runs dataOK, which switches the OK button on or off.
	    	m_list.addListSelectionListener(this);
    	    
            
        	//Layout the bottom of the dialog
            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK, 0);
            bottom.addComponent(m_btnCancel, 0);
        	m_btnOK.addActionListener(this);
        	m_btnCancel.addActionListener(this);
        	bottom.addStretch(10);
        	bottom.addComponent(m_checkMergeTraceTable, 0);
        	m_checkMergeTraceTable.setSelected(true);
            
        	//Add the widgets to the dialog
        	getContentPane().add(middle, BorderLayout.CENTER);
        	getContentPane().add(bottom, BorderLayout.SOUTH);
    
        	//Set the size of the dialog and show it
        	setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        	// HIDE_ON_CLOSE keeps the instance alive so it can be reopened through showDialog.
        	setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        	setSize(350, 600);
        	setTitle("Create a refraction project using existing projects");
        	setLocationRelativeTo(null);
        	
        	// The list must be filled before setVisible, because the modal call blocks until the
        	// dialog is closed.
        	reloadProjects();
        	
        	setVisible(true);
            requestFocus();
        }
    	catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
    }
    protected void reloadProjects()
    {
    	try
		{
    		// Both collections are cleared together so that their indexes stay aligned.
    		m_model.clear();
    		m_paths.clear();
			String parentPath = SharedApplicationData.staticsProjectPath();
			
			ArrayList<String> subdirs = Tools_FileSystem.subdirectories(parentPath, false);
			// Natural String order is case-sensitive, so "B" sorts before "a".
			Collections.sort(subdirs);
					
			for(String subdir : subdirs)
			{
				String fullProjectPath = parentPath + "/" + subdir;
				// Entries whose full path does not exist are skipped, so they appear in neither
				// collection.
				if(!Tools_FileSystem.exists_path(fullProjectPath)) continue;
				// The same name is appended to both collections at the same position, which keeps
				// row i and m_paths.get(i) in step.
				m_model.addElement(subdir);
				m_paths.add(subdir);
			}
				
			m_list.setModel(m_model);
    		// The button state is re-evaluated after the model is replaced.
    		dataOK();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
    }
    @Override
	public void valueChanged(ListSelectionEvent e) 
	{
    	try
		{
			dataOK();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
    /**
     * Reloads the folder list before showing, so projects created since the last showing appear.
     */
    public void showDialog()
    {
    	try
		{
    		reloadProjects();
    		setVisible(true);
            requestFocus(); 
            dataOK();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
    }
    protected boolean dataOK()
    {
        try
        {
        	// The button is disabled first, so every early return leaves it disabled. For example,
        	// a valid name with nothing selected gives sel.length 0, and the button stays off.
        	m_btnOK.setEnabled(false);
        	//Check the name widget
        	if(m_nameWidget.checkName() == false) return false;
            
        	//Check the list
        	int []sel = m_list.getSelectedIndices();
        	if(sel == null) return false;
        	if(sel.length < 1) return false;
        	
        	m_btnOK.setEnabled(true);
        	return true;        		
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }
    /**
     * Any GenericObjectListener notification re-runs dataOK to refresh the OK button.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
    	try
		{
			dataOK();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
    }
    
    //Dialog hash Data
    protected Action_Sequence m_sequence      = null;
    /**
     * Returns null until an OK passes validation, and null again after Cancel.
     */
    public Action_Sequence sequence(){ return m_sequence; }
    public String projectName()
    {
    	try
    	{
    		return m_nameWidget.name();
    	}
    	catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
    	// "ERROR" is returned only when reading the name throws.
    	return "ERROR";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
    	try
        {
            if(e.getSource() == m_btnOK)
            {
            	//Ok the data
            	if(dataOK() == false) return;
            	
            	//Create the sequence
            	m_sequence = new Action_Sequence();
            	
            	//Pass in the string values
            	ArrayList<String> list = new ArrayList<String>();
            	int []sel = m_list.getSelectedIndices();
            	// Selected row indexes are mapped through m_paths. With names [a, b, c] and rows
            	// {0, 2} selected, the list becomes [a, c].
            	for(int n = 0; n<sel.length; n++)
            	{
            		String name = m_paths.get(sel[n]);
            		list.add(name);
            	}
            	
            	
            	Action_MergeProjects merge = new Action_MergeProjects();
            	String parentPath = SharedApplicationData.staticsProjectPath();
            	// The list of names is passed with stringList_put, and the checkbox state is
            	// passed as a boolean; the other values are strings.
            	merge.Hasher.string_put("ParentPath", parentPath);
            	merge.Hasher.string_put("ProjectName", m_nameWidget.name());
            	merge.Hasher.stringList_put("ProjectList", list);
            	merge.Hasher.bool_put("MergeTraceTable", m_checkMergeTraceTable.isSelected());
            	m_sequence.addAction(merge);
            	
        		//Close
            	dispose();
            }
            if(e.getSource() == m_btnCancel)
            {
            	//Do not return the sequence
            	m_sequence = null;
            	dispose();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
