package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Stack.VelocityManager;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Horizontal row with a combo of velocity versions plus reload and new buttons. It reports a
 * changed selection or a newly created version to the application listener by broadcasting with
 * null data, so listeners must call getSelectedVersion to learn the name.
 */
public class VelocityVersionSelectionWidget extends LinearLayoutWidget
           implements ActionListener, ItemListener, GenericObjectListener.Listener, VelocityManager.Listener
{

// Member data
protected VelocityManager  m_velManager;
protected ComboStringListWrapper  m_versionCombo = new ComboStringListWrapper(); // Drop down list of version names
protected JButton                 m_reloadButton;
protected JButton                 m_newButton;
protected GenericObjectListener   m_listener = new GenericObjectListener();




//------------------------- constructor and listener -----------------------------------//

	public VelocityVersionSelectionWidget(GenericObjectListener.Listener listener)
	{
		super(Direction.Horizontal, 3, "Select velocity field version");
  		try {
            // Application-level listener
  			m_listener.addListener(listener);

    		// Velocity manager
            m_velManager = RefractionStaticsProject.singleton().getVelocityManager();
            // Registered with the shared project velocity manager, so versions added anywhere in
            // the application refresh this combo.
            m_velManager.addListener(this);

            // Box that contains all the velocity versions
            addComponent(m_versionCombo, 100);
            // Combo selection changes arrive through handleGenericObjectListener, not through
            // itemStateChanged, which is left empty.
            m_versionCombo.listener().addListener(this);

            // Refresh button
            m_reloadButton = Tools_Bitmap.makeButton(this, BitmapEnum.Refresh, this);

            // New button
            m_newButton = Tools_Bitmap.makeButton(this, BitmapEnum.FileNew, this);

            // Load a list of all saved versions, adjusts the version combo list
            reloadListOfVelocities();
  		}
        catch (Exception error)
        {
            // Failures are only logged. Members assigned after the failing step remain null.
            ExceptionMonitor.add(error);
        }
	}


    @Override public void handleVelocityManager(String name, VelocityManager.Message message)
    {
        try {
            // Only VersionAdded triggers a reload; every other manager message is ignored.
            if (message != VelocityManager.Message.VersionAdded) return;
            reloadListOfVelocities();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


//-------------------------------- accessors --------------------------------------//




    // Return the name of the selected velocity field version
    public String getSelectedVersion()
    {
        try {
            return m_versionCombo.getSelectedString();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            // Null means the combo lookup threw, so callers must handle a null version name.
            return null;
        }
    }



//--------------------------- widget event listeners -------------------------------------//


	@Override public void itemStateChanged(ItemEvent e)
    {
    }

	@Override public void actionPerformed(ActionEvent e)
    {
        try {
            // Refresh button
            if (e.getSource() == m_reloadButton) {
                reloadListOfVelocities();
                return;
            }
        
            // Add new velocity version button
            if (e.getSource() != m_newButton) return;
            // Returns null when the user cancels or closes the input box.
            String name = JOptionPane.showInputDialog(null, "Name of the new velocity version", "Version name", JOptionPane.PLAIN_MESSAGE);

            // No version name was given
            if (name == null) return;
        
            // Empty name was given
            if (name.length() < 1) {
                JOptionPane.showMessageDialog(null, "Name is zero length", "Name not valid", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Invalid Characters
            if (!Tools_Strings.isAlphaNumeric(name, true, true)) {
                JOptionPane.showMessageDialog(null, "Name cannot contains spaces or special characters",
                    "Name not valid", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The above filters out user cancel, no input, and no acceptable name given. Create a new version now
            name = m_velManager.addVersion(name);

            // Show the new version as selected and notify the listeners
            m_versionCombo.setPreferredSelected(name);
            
            // Broadcast follows setPreferredSelected so listeners that query getSelectedVersion
            // see the combo after the update.
            m_listener.broadcast(this, null);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
	}



	// Empty out the list and load a new list of versions now
	public void reloadListOfVelocities()
	{
		try {

            // The whole combo list is replaced by the manager's current list rather than merged
            // with it.
            ArrayList<String> files = m_velManager.getVersionList();

            // Load the list with velocity files
            m_versionCombo.setStringArray(files);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}




    @Override public void handleGenericObjectListener(Object sender, Object data)
    {
        try {

            // Combo changed 
            if (sender == m_versionCombo) {
                // Only the version combo is forwarded; any other sender is ignored.
                m_listener.broadcast(this, null);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }



}
