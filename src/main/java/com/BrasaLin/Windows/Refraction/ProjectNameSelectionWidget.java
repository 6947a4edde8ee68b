/*
 * Lets the user type a new project name and reports whether it can be used. Every edit to the text
 * field fires the document listener methods, which rerun checkName, cache its result in nameOK and
 * broadcast this widget to registered listeners. checkName tests the length and characters, then
 * builds the target path from the parent folder for Type and shows it. It rejects the name if that
 * parent is missing or the target already exists.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Simple widget to control the selection of a name
 */
@SuppressWarnings("serial")
public class ProjectNameSelectionWidget extends GridLayoutWidget implements DocumentListener
{
	/**
	 * Selects which parent folder and file suffix checkName uses; Volume has no folder branch, so
	 * its parent path stays empty.
	 */
	public enum ProjectType
	{
		Statics,
		AVO,
		Volume,
		Velocity,
		Geometry,
		Residual
	}
	public ProjectType Type;
	
	/** GenericObjectListener broadcaster
	 */
	protected GenericObjectListener m_listenerManager = new GenericObjectListener();
	
	/** Text field for name
	 */
	protected JTextField m_nameTextField = new JTextField("");
	
	/** Label information display
	 */
	protected JLabel m_errorLabel = new JLabel("", SwingConstants.LEFT);
	
	/**
	 * Shows the full path the project would take, updated by each checkName call that gets past
	 * the character rules.
	 */
	protected JLabel m_pathLabel = new JLabel("", SwingConstants.LEFT);
	
	/** Name ok?
	 */
	protected boolean nameOK;
	
	/** Return the listener composite
	 */
	public GenericObjectListener getListenerController() { return m_listenerManager; }
	
	/** Return the name
	 */
	public String name() { return m_nameTextField.getText(); }
	
	/** Constructor.
	 */
	public ProjectNameSelectionWidget(int insets, ProjectType type)
	{
		super(insets, "Project name");
		try
		{
			// Type is assigned before the listener is attached and before the first checkName,
			// both of which read it.
			Type = type;
			m_nameTextField.getDocument().addDocumentListener(this);
			
			int row = 0;
			addComponent(new JLabel("Project names may contain letters, numbers, '-' and '_'"), row++, 1, 0.0, 10.0);
			addComponent(new JLabel("Name:"), row, 0, 0.0, 0.0);
			addComponent(m_nameTextField, row++, 1, 0.0, 10.0);
			addComponent(new JLabel("Status:"), row, 0);
			addComponent(m_errorLabel, row++, 1, 1.0, 10.0);
			addComponent(new JLabel("Project path: "), row, 0, 0.0, 0.0);
			addComponent(m_pathLabel, row++, 1, 1.0, 10.0);
			Tools_FontChanger.changeSizeOfFont(m_pathLabel, -2);
			
			// Validating the initial empty text sets the status label at once; with an empty field
			// the length rule fails.
			nameOK = checkName();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/** Set the widget name
	 */
	public void setProjectName(String sName)
	{
		try
		{
			// setText fires the document listener, which already reruns checkName and broadcasts,
			// so the direct call stores the same result again.
			m_nameTextField.setText(sName);
			nameOK = checkName();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/** Set the filename track
	 */
	public void setFileName(String sFilename)
	{
		try
		{
			// There is no direct check here; the document events from setText update nameOK and
			// notify listeners.
			m_nameTextField.setText(sFilename);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/** Checks the name is ok
	 */
	public boolean checkName()
	{
		try
		{		
			String s = m_nameTextField.getText();
			m_errorLabel.setText("");
			// The rules are tried in order, and the first failure sets the red message; for
			// example "ab", with two characters, stops at this length rule.
			if (s.length() < 3)
			{
				m_errorLabel.setForeground(Color.RED);
				m_errorLabel.setText("Name must have at least 3 characters");
				return false;
			}
			if (!Tools_Strings.isAlphaNumeric(s, true, true, true))
			{
				m_errorLabel.setForeground(Color.RED);
				m_errorLabel.setText("Spaces and special characters other than '-' and '_' are not allowed");
				return false;
			}
			if (!Tools_Strings.startsWithLetterOrNumber(s))
			{
				m_errorLabel.setForeground(Color.RED);
				m_errorLabel.setText("Name must start with a letter or number");
				return false;
			}
			
			String sANDS_PlusName = "";
			if (Type == ProjectType.Statics)
				sANDS_PlusName = SharedApplicationData.staticsProjectPath();
			else if (Type == ProjectType.AVO)
				sANDS_PlusName = SharedApplicationData.avoProjectPath();
			else if (Type == ProjectType.Velocity)
				sANDS_PlusName = SharedApplicationData.velocityProjectPath();
			else if (Type == ProjectType.Geometry)
				sANDS_PlusName = SharedApplicationData.geometryProjectPath();
			else if (Type == ProjectType.Residual)
				sANDS_PlusName = SharedApplicationData.residualProjectPath();

			String sPlusName =  sANDS_PlusName + "/" + s;
			String projPathTemp = sPlusName;
			// Statics and Residual projects are stored under a suffixed name, so "line_1" for
			// Statics becomes the statics path plus "/line_1.xtref"; other types keep the bare
			// folder path.
			if (Type == ProjectType.Statics)
				projPathTemp = sPlusName + ".xtref";
			else if (Type == ProjectType.Residual)
				projPathTemp = sPlusName + ".xtrsd";
			
			m_pathLabel.setText(projPathTemp);

			if (!Tools_FileSystem.exists_path(sANDS_PlusName))
			{
				m_errorLabel.setForeground(Color.RED);
				m_errorLabel.setText("Parent path does not exist");
				return false;
			}	
			
			// Both the bare folder and the suffixed path are checked, so a name that clashes with
			// either form is rejected.
			if (Tools_FileSystem.exists_path(sPlusName))
			{
				m_errorLabel.setForeground(Color.RED);
				m_errorLabel.setText("Project path already exists");
				return false;
			}				
				
			if (Tools_FileSystem.exists_path(projPathTemp))
			{
				m_errorLabel.setForeground(Color.RED);
				m_errorLabel.setText("Project path already exists");
				return false;
			}				
				
			m_errorLabel.setForeground(Color.blue);
			m_errorLabel.setText("Name looks okay");
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			// The text changes, but the colour stays as the previous check left it.
			m_errorLabel.setText("Exception thrown - check messages");
			return false;			
		}
	}

	/**  DocumentListener 
	 */
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			nameOK = checkName();
			// Listeners receive this widget as the sender and null data, and can read name() and
			// nameOK() to react.
			m_listenerManager.broadcast(this, null);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/** DocumentListener 
	 */
	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			nameOK = checkName();
			m_listenerManager.broadcast(this, null);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	 /** DocumentListener 
	  */
	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			nameOK = checkName();
			m_listenerManager.broadcast(this, null);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	public void disableWidget()
	{
		try
		{
			m_nameTextField.setEnabled(false);
			this.setEnabled(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void enableWidget()
	{
		try
		{
			m_nameTextField.setEnabled(true);
			this.setEnabled(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Returns the cached result of the last check, so file system changes after that edit are not
	 * seen until the text changes or setProjectName is called.
	 */
	public boolean nameOK()
	{
		return nameOK;
	}
}
