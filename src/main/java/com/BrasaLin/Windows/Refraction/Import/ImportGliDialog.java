/*
 * Shows a modal dialog that gathers a new project's name, dimension, units and a list of GLI
 * files. When "Launch import" is clicked with a valid name and at least one file, it stores these
 * values in a new Action_ImportGLI and closes. The caller then reads ActionGLI, which is null if
 * the dialog was cancelled or closed. The constructor shows the dialog itself, and because the
 * dialog is modal, it returns only after the dialog closes.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.Action_ImportGLI;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ImportGliDialog
 extends
  JDialog
 implements
  ActionListener,
  GenericObjectListener.Listener
 {

 protected JButton m_btnOK = new JButton("Launch import");
 protected JButton m_btnCancel = new JButton("Cancel");

 protected ProjectNameSelectionWidget m_nameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
 protected MultipleFileSelectionWidget m_filesWidget = new MultipleFileSelectionWidget("Select GLI file(s)");

 protected DimensionSelectionWidget m_dimWidget = new DimensionSelectionWidget(3, "Project dimension");
 protected UnitsSelectionWidget m_unitsWidget = new UnitsSelectionWidget(3);

 public ImportGliDialog()
  {
  try
   {
   getContentPane().setLayout(new BorderLayout());

   LinearLayoutWidget middle = new LinearLayoutWidget(
                                (LinearLayoutWidget.Direction.Vertical),
                                3,
                                null
                                );

   middle.addComponent(m_nameWidget, 0);

   LinearLayoutWidget stuff = middle.createLinearLayoutWidget(
                               (LinearLayoutWidget.Direction.Horizontal),
                               3,
                               null,
                               0
                               );

   stuff.addComponent(m_dimWidget, 10);
   stuff.addComponent(m_unitsWidget, 10);

   middle.addComponent(m_filesWidget, 10);

   LinearLayoutWidget bottom = new LinearLayoutWidget(
                                (LinearLayoutWidget.Direction.Horizontal),
                                3,
                                null
                                );

   bottom.addComponent(m_btnOK, 0);
   bottom.addComponent(m_btnCancel, 0);

   m_btnOK.addActionListener(this);
   m_btnCancel.addActionListener(this);

   bottom.addStretch(10);

   getContentPane().add(middle, BorderLayout.CENTER);
   getContentPane().add(bottom, BorderLayout.SOUTH);

   setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
   // Closing the window disposes the dialog without going through actionPerformed, so ActionGLI
   // stays null.
   setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
   setSize(650, 700);
   setTitle("Create a refraction project using GLI files");
   setLocationRelativeTo(null);
   // This call blocks while the modal dialog is open, so the dataOK call below runs only after the
   // dialog has closed.
   setVisible(true);
   requestFocus();

   dataOK();
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   }
  }

 public void showDialog()
  {
  try
   {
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
  * This only reports validity and does not toggle the OK button. The button stays enabled, and a
  * click with invalid data is ignored in actionPerformed.
  */
 protected boolean dataOK()
  {
  try
   {
   if( !m_nameWidget.checkName() ) return false;
   if( m_filesWidget.fileList().size() < 1 ) return false;

   return true;
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   return false;
   }
  }

 @Override
 public void handleGenericObjectListener(Object sender, Object data)
  {

  }
 
 public String projectName()
  {
  return m_nameWidget.name();
  }
 
 /**
  * Null until a valid OK click fills it; the caller treats null as no import.
  */
 public Action_ImportGLI ActionGLI = null;

 @Override
 public void actionPerformed(ActionEvent e)
  {
  try
   {
   if( e.getSource() == m_btnOK )
    {
    if( !dataOK() ) return;

    ActionGLI = new Action_ImportGLI();

    String parentPath = SharedApplicationData.staticsProjectPath();
    ActionGLI.Hasher.string_put("ParentPath", parentPath);
    ActionGLI.Hasher.string_put("ProjectName", m_nameWidget.name());
    // The dimension and units are passed as the strings their widgets return.
    ActionGLI.Hasher.string_put("Dimension", m_dimWidget.dimension());
    ActionGLI.Hasher.string_put("Units", m_unitsWidget.units());
    ActionGLI.Hasher.stringList_put("FileList", m_filesWidget.fileList());

    dispose();
    }
   // After the OK branch disposes, the source is not Cancel, so this returns and the filled
   // ActionGLI is kept.
   if( e.getSource() != m_btnCancel ) return;
   // Cancel clears any action left from an earlier showing before the dialog closes.
   ActionGLI = null;
   dispose();
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   }
  }
 }
