/*
 * Wizard page where the user names the statics output. The name becomes the database column
 * "STATICS_" plus the name, stored in ColumnName of the statics object. checkName validates the
 * text and sets a coloured message: red for an error, dark yellow for an overwrite warning and
 * blue for success. It runs at construction, when the dialog opens, on every edit of the text
 * field, when the overwrite box is toggled, and as the gate in okayToGoToNextPage. If the column
 * already exists, the overwrite box is shown, and the page can advance only while that box is
 * checked.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Page that lets the user type in the name of the column for the statics.
 */
@SuppressWarnings("serial")
public class Page_Static_Name extends LinearLayoutWidget implements ItemListener, ActionListener, ISimpleWizardPage,
    DocumentListener
{
  /**
   * Constructor.
   * 
   * @param staticsInfo the statics computation object
   */
  public Page_Static_Name(DelayTimeModel_StaticsInfo staticsInfo)
  {
    super(Direction.Vertical, 3, null);
    try
    {
      m_staticsInfo = staticsInfo;
      // Replaces the initializer's field; the document listener goes on the returned field, so
      // every keystroke re-runs checkName.
      m_txt = createSubTextField("Name of the statics field:", "Version1", null);
      m_txt.getDocument().addDocumentListener(this);
      addComponent(m_messageLabel, 0);
      addComponent(m_check, 0);
      // Starts unchecked, so an existing column is never marked for overwrite without an explicit
      // click.
      m_check.setSelected(false);
      m_check.addActionListener(this);

      addStretch(10);
      
      // Run once so the message and ColumnName reflect the default name before any edit.
      checkName();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Private data
  // //////////////////////////////////////////////////////////////////////////
  protected DelayTimeModel_StaticsInfo m_staticsInfo;
  protected JTextField m_txt = new JTextField("Version1");
  protected JLabel m_messageLabel = new JLabel("");
  protected JCheckBox m_check = new JCheckBox("Overwrite existing statics values");
  /**
   * Colour used for the overwrite warning.
   */
  protected Color m_darkYellow = new Color(150, 150, 0);

  // //////////////////////////////////////////////////////////////////////////
  // Public methods
  // //////////////////////////////////////////////////////////////////////////
  @Override
  public void dialogJustOpened()
  {
    try
    {
      checkName();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Re-checks the name when the overwrite check box is toggled.
   * 
   * @param e the GUI action event
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == m_check)
        checkName();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Accessor methods
  // //////////////////////////////////////////////////////////////////////////
  @Override
  public GenericObjectListener listener()
  {
    return null;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Public methods
  // //////////////////////////////////////////////////////////////////////////
  @Override
  public boolean okayToGoToNextPage()
  {
    // Navigation depends only on checkName, which also refreshes ColumnName right before the
    // wizard moves on.
    return checkName();
  }

  @Override
  public void leavingPage()
  {
    try
    {
      // Leaving the page always sets the weathering velocity to Normal, whatever was entered here.
      m_staticsInfo.WeatheringVelocity = DelayTimeModel_StaticsInfo.WeatheringVelocityEnum.Normal;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void activatePage()
  {
    // nothing
  }

  /**
   * Is the name okay?
   * 
   * @return true if it is okay to accept the values.
   */
  public boolean checkName()
  {
    try
    {
      // Assume nothing
      m_staticsInfo.ColumnName = "";

      // Too short?
      String name = m_txt.getText();
      m_messageLabel.setText("");
      // For example, "ab" is rejected here and "abc" passes to the next test.
      if (name.length() < 3)
      {
        m_messageLabel.setForeground(Color.red);
        m_messageLabel.setText("Name must have at least 3 characters");
        return false;
      }

      // Any special characters?
      if (!Tools_Strings.isAlphaNumeric(name, true, false))
      {
        m_messageLabel.setForeground(Color.red);
        m_messageLabel.setText("Spaces and special characters not allowed");
        return false;
      }

      // See if it exists
      String column = "STATICS_" + name;
      boolean exists = Tools_RefractionStaticsProject.columnExists(column, true, true);
      // The box's visibility is updated only when the name passes the first two checks; after
      // those failures it keeps its last state.
      m_check.setVisible(exists);

      if (exists)
      {
        // See if overwriting
        if (m_check.isSelected())
        {
          m_staticsInfo.ColumnName = column;
          m_messageLabel.setForeground(m_darkYellow);
          m_messageLabel.setText(String.format("Statics values in %s will be overwritten", column));
          return true;
        }

        m_messageLabel.setForeground(Color.red);
        m_messageLabel.setText(String.format("Statics column %s already exists", column));
        return false;
      }

      m_staticsInfo.ColumnName = column;
      m_messageLabel.setForeground(Color.blue);
      m_messageLabel.setText(String.format("Statics written to column %s", column));
      return true;
    }
    catch (Exception error)
    {
      // Any exception counts as an invalid name, so the wizard will not advance.
      ExceptionMonitor.add(error);
      return false;
    }
  }

  // /////////////////////////////////////////////////////////////////////////
  // Event methods
  // /////////////////////////////////////////////////////////////////////////
  @Override
  public void insertUpdate(DocumentEvent e)
  {
    try
    {
      // Each insert or removal in the name field re-validates at once.
      checkName();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void removeUpdate(DocumentEvent e)
  {
    try
    {
      checkName();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void changedUpdate(DocumentEvent e)
  {
    try
    {
      // Attribute changes also re-run the check.
      checkName();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Required by ItemListener; no item listener is registered in this class.
   */
  @Override
  public void itemStateChanged(ItemEvent e)
  {
  }
}
