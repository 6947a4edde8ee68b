/*
 * Modal dialog that gathers a project name, dimension, units, a directory of binary pick files and
 * a trace decimation value for a new statics project. It runs nothing itself. OK stores a filled
 * Action_ImportBinaryPickFiles in the public ActionImport field, and the caller reads that field
 * after the blocking modal setVisible returns. Cancel leaves the field null. The same instance can
 * be shown again through showDialog, and projectName exposes the chosen name.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.Action_ImportBinaryPickFiles;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportBinaryPickFilesDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	//Components for the dialog
    protected JButton						m_btnOK             = new JButton("Launch import");
    protected JButton						m_btnCancel         = new JButton("Cancel");
    protected ProjectNameSelectionWidget    m_nameWidget 	    = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
    /**
     * The text of this widget is validated with exists_path and passed on as "Directory", so it
     * names a folder rather than a single file.
     */
    protected FileWidget                    m_pathWidget     	= new FileWidget(true, false, 2, "Binary pick file path", this); 
    /**
     * Decimation is free text defaulting to "1". It is passed on as the typed string and is not
     * parsed here.
     */
    protected JTextField                    m_txtDec            = new JTextField("1");
    protected DimensionSelectionWidget		m_dimWidget         = new DimensionSelectionWidget(3, "Project dimension");
    protected UnitsSelectionWidget			m_unitsWidget       = new UnitsSelectionWidget(3);
    
    public ImportBinaryPickFilesDialog()
    {
    	try
    	{
    		//Set things up
    	    getContentPane().setLayout(new BorderLayout());
    	    
    	    //Layout the middle of the dialog
    	    LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
    	    middle.addComponent(m_nameWidget, 0);
            LinearLayoutWidget stuff = middle.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            stuff.addComponent(m_dimWidget, 10);
            stuff.addComponent(m_unitsWidget, 10);
            middle.addComponent(m_pathWidget, 0);
            // The label gets weight 0 and the text field gets weight 10, so the field takes the
            // spare width.
            middle.addHorzPair(new JLabel("Input trace decimation"), 0 , m_txtDec, 10);

            
        	//Layout the bottom of the dialog
            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK, 0);
            bottom.addComponent(m_btnCancel, 0);
        	m_btnOK.addActionListener(this);
        	m_btnCancel.addActionListener(this);
        	bottom.addStretch(10);
            
        	//Add the widgets to the dialog
        	getContentPane().add(middle, BorderLayout.CENTER);
        	getContentPane().add(bottom, BorderLayout.SOUTH);
    
        	//Set the size of the dialog and show it
        	setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        	// Closing through the window frame disposes the dialog without setting ActionImport.
        	// The field therefore stays null for that showing, because it starts null and
        	// showDialog resets it.
        	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        	// A fixed 650 by 400 size is used here instead of pack.
        	setSize(650, 400);
        	setTitle("Create a refraction project using GLI files");
        	setLocationRelativeTo(null);
        	// Modal: the constructor blocks here until OK, Cancel or a window close disposes the
        	// dialog.
        	setVisible(true);
            requestFocus(); 
            dataOK();
        }
    	catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
    }

    /**
     * Reopens this same instance. ActionImport is reset here, so only an OK during this showing
     * leaves an action for the caller.
     */
    public void showDialog()
    {
    	try
		{
    		ActionImport = null;
    		setVisible(true);
            requestFocus(); 
            dataOK();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
    }
    
    //Boolean method for determining if the dialog's data is ok
    protected boolean dataOK()
    {
        // Returns true only when the name widget accepts the name and the chosen path exists. It
        // returns false on any exception.
        try
        {
        	//Check the name widget
        	if(m_nameWidget.checkName() == false) return false;
            
        	String path = m_pathWidget.getText();
        	if(Tools_FileSystem.exists_path(path))
            {
        		return true;
            }

        	//The project path does not exist!
        	return false;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }
    
    //Pick file button clicked
    public void handleGenericObjectListener(Object sender, Object data)
    {
    	//Do nothing!
    }
    
    
    //Get methods
    public String projectName()
    {
    	return m_nameWidget.name();
    }
    
    
    //Dialog hash Data
    public Action_ImportBinaryPickFiles ActionImport = null;
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
    	try
        {
            if(e.getSource() == m_btnOK)
            {
            	//Ok the data
            	if(dataOK() == false) return;
            	
            	//Pass in the string values
            	ActionImport = new Action_ImportBinaryPickFiles();
            	String parentPath = SharedApplicationData.staticsProjectPath();
    			
            	// Every value is stored as a string. For example, the default decimation is stored
            	// as "1" exactly as typed.
            	ActionImport.Hasher.string_put("Decimation", m_txtDec.getText());
            	ActionImport.Hasher.string_put("ParentPath", parentPath);
            	ActionImport.Hasher.string_put("ProjectName", m_nameWidget.name());
            	ActionImport.Hasher.string_put("Dimension", m_dimWidget.dimension());
            	ActionImport.Hasher.string_put("Units", m_unitsWidget.units());
            	ActionImport.Hasher.string_put("Directory", m_pathWidget.getText());
            	
        		//Close
            	dispose();
            }
            if(e.getSource() == m_btnCancel)
            {
            	// Cancel clears any action explicitly before disposing.
            	ActionImport = null;
            	dispose();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
