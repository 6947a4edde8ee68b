/*
 * Modal dialog that collects a project name, an ARAM .prj file, a dimension and units for a new
 * statics refraction project. The constructor builds the layout and shows the dialog. Because the
 * dialog is application-modal, the constructor returns only after the user has closed it. On
 * "Launch import", dataOK requires a name that the name widget accepts and an existing file. The
 * form values are then stored as strings in an Action_ImportAram, the action is added to a new
 * Action_Sequence, and the dialog is disposed. Cancel disposes without building anything.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Import.Action_ImportAram;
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

public class ImportAramDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	//Components for the dialog
    protected JButton                   m_btnOK               = new JButton("Launch import");
    protected JButton                   m_btnCancel           = new JButton("Cancel");

    protected FileWidget                m_aramFileWidget;
    
    protected ProjectNameSelectionWidget m_nameWidget          = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
    protected DimensionSelectionWidget	m_dimWidget            = new DimensionSelectionWidget(3, "Project dimension");
    protected UnitsSelectionWidget		m_unitsWidget          = new UnitsSelectionWidget(3);
    
    public ImportAramDialog()
    {
    	try
    	{
    		//Set things up
    	    getContentPane().setLayout(new BorderLayout());
    	    
    	    
    	    //Layout the middle of the dialog
    	    LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
    	    middle.addComponent(m_nameWidget, 0);
    	    // This dialog is passed as the file widget's listener, so its notifications arrive in
    	    // handleGenericObjectListener.
    	    m_aramFileWidget = new FileWidget(false, 3, "Aram .prj file", this);
    	    middle.addComponent(m_aramFileWidget , 0);
    	    
    	    // A nested horizontal row below the file widget places the dimension and units
    	    // selectors side by side, each with weight 10.
    	    LinearLayoutWidget stuff = middle.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
    	    stuff.addComponent(m_dimWidget, 10);
    	    stuff.addComponent(m_unitsWidget, 10);

    	    
    	    
    	    //End the middle of the page
            
        	    //Layout the bottom of the dialog
                LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
                bottom.addComponent(m_btnOK, 0);
                bottom.addComponent(m_btnCancel, 0);
            	m_btnOK.addActionListener(this);
            	m_btnCancel.addActionListener(this);
            	bottom.addStretch(10);
            
            //End bottom of dialog
    
            
        	//Add the widgets to the dialog
        	getContentPane().add(middle, BorderLayout.CENTER);
        	getContentPane().add(bottom, BorderLayout.SOUTH);
    
        	
        	//Set the size of the dialog and show it
        	setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        	// pack computes the preferred height, and the next line fixes the width at 650 while
        	// keeping that packed height.
        	pack();
        	setSize(650, getSize().height);
        	setTitle("Create a new refraction project using ARAM project file");
        	setLocationRelativeTo(null);
        	setVisible(true);
            requestFocus();
        }
    	catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
    }

    /**
     * Returns false when the name is rejected, when no file exists at the typed path, or when any
     * exception occurs. The import runs only when this returns true.
     */
    protected boolean dataOK()
    {
        try
        {
            //The dialog data is being validated
        	//Check the name widget
        	if(m_nameWidget.checkName() == false) return false;
            
        	//Check to see if the file is ok
        	if(Tools_FileSystem.exists_file(m_aramFileWidget.getText()))
        		return true;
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
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // A failed validation returns before anything is built, and the dialog stays open so
            // the user can correct the fields.
            if(e.getSource() == m_btnOK)
            {
            	//Ok the data
            	if(dataOK() == false) return;
            	
            	//Pass in the string values
            	Action_Sequence sequence = new Action_Sequence();
            	Action_ImportAram aram = new Action_ImportAram();
            	// The parent folder for the new project comes from shared application data, not
            	// from the dialog.
            	String parentPath = SharedApplicationData.staticsProjectPath();
    			
            	// Each value is passed as a string under a fixed key: ParentPath, ProjectName,
            	// Dimension, Units and FileName.
            	aram.Hasher.string_put("ParentPath", parentPath);
            	aram.Hasher.string_put("ProjectName", m_nameWidget.name());
            	aram.Hasher.string_put("Dimension", m_dimWidget.dimension());
            	aram.Hasher.string_put("Units", m_unitsWidget.units());
            	aram.Hasher.string_put("FileName", m_aramFileWidget.getText());
            	
            	sequence.addAction(aram);
            	
        		//Close
            	dispose();
            }
            // This is a separate if rather than an else-if; it still matches only when Cancel is
            // the source, because one event has only one source.
            if(e.getSource() == m_btnCancel)
            {
            	dispose();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
