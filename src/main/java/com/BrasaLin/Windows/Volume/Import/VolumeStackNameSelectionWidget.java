/*
 * Grid panel holding a stack-name text field, a status label and a path label. Each document
 * change re-validates the name and then broadcasts to registered listeners, with this widget as
 * sender and null as data. checkName requires at least 3 characters, passes
 * Tools_Strings.isAlphaNumeric, not starting with a number, and a path under the project's stack
 * container that does not exist yet.
 */
package com.BrasaLin.Windows.Volume.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Volume.VolumeProject;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class VolumeStackNameSelectionWidget extends GridLayoutWidget implements DocumentListener
{
	   /**
	    * Listeners get no validation result in the broadcast, so a listener must call checkName
	    * again to learn it.
	    */
	   protected GenericObjectListener m_listenerManager = new GenericObjectListener();
	   protected JTextField m_nameTextField = new JTextField("");
	   protected JLabel m_errorLabel = new JLabel("", JLabel.LEFT);
	   protected JLabel m_pathLabel = new JLabel("", JLabel.LEFT);

	   public VolumeStackNameSelectionWidget(int insets)
	   {
	      super(insets, "Stack name");
	      try
	      {
	         m_nameTextField.getDocument().addDocumentListener(this);
	         int row = 0;
	         addComponent(new JLabel("Name:"), row, 0, 0.00,0.00);
	         addComponent(m_nameTextField, row, 1,0.00,10.00);
	         row++;
	         addComponent(new JLabel("Status:"), row, 0);
	         addComponent(m_errorLabel, row, 1,1.00,10.00);
	         row++;
	         addComponent(new JLabel("Stack path: "), row, 0,0.00,0.00);
	         addComponent(m_pathLabel, row, 1, 1.00,10.00);
	         // Shrinks the path label font by 2 relative to its current size.
	         Tools_FontChanger.changeSizeOfFont(m_pathLabel, -2);
	         row++;
	         // With the initial empty text, length 0 is under 3, so the status immediately reads
	         // the minimum-length message.
	         checkName();
	      }
	      catch (Exception ourException)
	      {
	         ExceptionMonitor.add(ourException);
	      }
	   }

	   public GenericObjectListener getListenerController()
	   {
	      return m_listenerManager;
	   }

	   public String name()
	   {
	      return m_nameTextField.getText();
	   }

	   /**
	    * Checks run in order and the first failure sets a red message and returns false. For
	    * example, "ab" fails on length alone, and a name with a space fails the character check
	    * before the path is considered.
	    */
	   public boolean checkName()
	   {
	      try
	      {
	         String name = m_nameTextField.getText();
	        
	         m_errorLabel.setText("");
	         if (name.length() < 3)
	         {
	            m_errorLabel.setForeground(Color.RED);
	            m_errorLabel.setText("Name must have at least 3 characters");
	            return false;
	         }
	         if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
		            m_errorLabel.setForeground(Color.RED);
		            m_errorLabel.setText("Spaces and special characters not allowed");
		            return false;			   
		         }
	         if (Tools_Strings.startsWithNumber(name))
	         {
	            m_errorLabel.setForeground(Color.RED);
	            m_errorLabel.setText("Name cannot start with a number");
	            return false;
	         }
	         // The stack path is the container path joined with "/" and the name.
	         String stackContainerPath = VolumeProject.singleton().stackContainerPath();
	         String path = stackContainerPath+"/" + name;
	         
	         // Only reached once the earlier checks pass, so an invalid name leaves the previously
	         // shown path in place.
	         m_pathLabel.setText(path);
	         if (Tools_FileSystem.exists_path(path))
	         {
	            m_errorLabel.setForeground(Color.RED);
	            m_errorLabel.setText("Stack path already exists");
	            return false;
	         }
	         m_errorLabel.setForeground(Color.BLUE);
	         m_errorLabel.setText("Name looks okay");
	         return true;
	      }
	      catch (Exception ourException)
	      {
	         ExceptionMonitor.add(ourException);
	         // Any exception makes the name count as invalid.
	         m_errorLabel.setText("Exception thrown - check messages");
	         return false;
	      }
	   }

	   @Override
	   public void insertUpdate(DocumentEvent e)
	   {
	      try
	      {
	         checkName();
	         // Validation runs before the broadcast so the status label is already current when
	         // listeners react.
	         m_listenerManager.broadcast(this, null);
	      }
	      catch (Exception ourException)
	      {
	         ExceptionMonitor.add(ourException);
	      }
	   }

	   @Override
	   public void removeUpdate(DocumentEvent e)
	   {
	      try
	      {
	         checkName();
	         m_listenerManager.broadcast(this, null);
	      }
	      catch (Exception ourException)
	      {
	         ExceptionMonitor.add(ourException);
	      }
	   }

	   /**
	    * Attribute changes are handled like inserts and removals: revalidate, then broadcast.
	    */
	   @Override
	   public void changedUpdate(DocumentEvent e)
	   {
	      try
	      {
	         checkName();
	         m_listenerManager.broadcast(this, null);
	      }
	      catch (Exception ourException)
	      {
	         ExceptionMonitor.add(ourException);
	      }
	   }
}
