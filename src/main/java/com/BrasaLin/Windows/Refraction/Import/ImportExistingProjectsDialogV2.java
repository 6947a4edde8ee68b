/*
 * Shows a modal dialog where the user picks existing statics project folders, collects them into a
 * merge table, sets numbering offsets for each project, and names the new project. The constructor
 * builds the layout, fills the folder list through reloadProjects and then shows the dialog. The
 * add and clear buttons edit the table's ProjectList. Any change to the name widget or to one of
 * the five increment widgets reaches handleGenericObjectListener, which recomputes every offset
 * and re-runs dataOK to enable or disable "Launch merge". After the dialog closes, the caller
 * reads sequence(), which stays null unless the merge was launched.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Import.Action_MergeProjects;
import com.BrasaLin.Action.Import.Action_MergeProjects.Entry;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportExistingProjectsDialogV2
 extends
  JDialog
 implements
  ActionListener,
  GenericObjectListener.Listener,
  ListSelectionListener
 {

 ///////////////////////////////////////////////////////////////////////
 protected class AutoIncrementWidgets
  implements
   ActionListener
  {
  public JLabel m_lbl;

  public JCheckBox m_chkAutoInc = new JCheckBox("Auto increment on");
  public JTextField m_textInc = new JTextField("10000");

  /**
   * The dialog registers here through the constructor, so every toggle, Enter press or focus loss
   * in this row triggers a full offset recalculation.
   */
  public GenericObjectListener m_listener = new GenericObjectListener();

  public AutoIncrementWidgets(
   GridLayoutWidget grid,
   int row,
   String label,
   GenericObjectListener.Listener listener
   )
   {
   try
    {
    m_lbl = new JLabel(label);
    m_listener.addListener(listener);
    m_chkAutoInc.addActionListener(this);
    // A JTextField fires its action only on Enter, so typed digits are also applied when the field
    // loses focus, for example to a click on "Launch merge".
    m_textInc.addActionListener(this);
    m_textInc.addFocusListener(new FocusAdapter()
     {
     @Override
     public void focusLost(FocusEvent e)
      {
      m_listener.broadcast(AutoIncrementWidgets.this, null);
      }
     });

    grid.addSimple(row,
                   m_lbl,
                   m_chkAutoInc,
                   m_textInc,
                   0,
                   3,
                   4
                   );
    }
   catch(Exception error)
    {
    ExceptionMonitor.add(error);
    }
   }

  /**
   * When this is false, prepAutoInc uses a step of 0, so every project keeps its numbers unchanged
   * for this field.
   */
  public boolean on()
   {
   return m_chkAutoInc.isSelected();
   }

  /**
   * The value is parsed from the field by Tools_Widget.extractInteger and is read only when on()
   * is true.
   */
  public int increment()
   {
   return Tools_Widget.extractInteger(m_textInc,
                                      0,
                                      -1000000000,
                                      100000000
                                      );
   }

  @Override
  public void actionPerformed(ActionEvent e)
   {
   try
    {
    // The dialog's handler ignores both the sender and the data, so passing this and null is
    // enough.
    m_listener.broadcast(this, null);
    }
   catch(Exception error)
    {
    ExceptionMonitor.add(error);
    }
   }
  }
 ///////////////////////////////////////////////////////////////////////

 protected JButton m_btnOK = new JButton("Launch merge");
 protected JButton m_btnCancel = new JButton("Cancel");

 protected JCheckBox m_checkMergeTraceTable = new JCheckBox("Merge trace tables");

 protected ProjectNameSelectionWidget m_nameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);

 protected JList<String> m_list = new JList<String>();
 protected JTable m_table = new JTable();

 /**
  * Display names shown in m_list; each is the folder name with any ".xtref" suffix removed.
  */
 protected DefaultListModel<String> m_model = new DefaultListModel<String>();

 /**
  * Kept parallel to m_model: the same index holds the raw folder name, and addSelected relies on
  * that alignment.
  */
 protected ArrayList<String> m_paths = new ArrayList<String>();
 protected ArrayList<String> m_names = new ArrayList<String>();

 /**
  * The model behind m_table. Its ProjectList holds the projects to merge, in the order they were
  * added.
  */
 protected Action_MergeProjects.MergedProjectList m_projectTable = new Action_MergeProjects.MergedProjectList();

 protected JButton m_addSelected;
 protected JButton m_clearSelected;

 public ImportExistingProjectsDialogV2()
  {
  try
   {
   getContentPane().setLayout(new BorderLayout());

   LinearLayoutWidget middle = new LinearLayoutWidget(
                                (LinearLayoutWidget.Direction.Vertical),
                                3,
                                null
                                );

   String s = "<HTML><font size = \"5\" color=\"red\">You should close all open projects that will be used to create the new project. The program will not check to see if they are closed!</font></HTML>";
		JLabel lbl = new JLabel(s);
		lbl.setBorder(BorderFactory.createRaisedBevelBorder());
   middle.addComponent(lbl,0);

   LinearLayoutWidget top = middle.createHorizontal(3, null, 0);

   LinearLayoutWidget left = top.createVertical(0, null, 10);

   left.addComponent(m_nameWidget, 3);
   // Name edits call handleGenericObjectListener, so the OK button follows the name's validity.
   m_nameWidget.getListenerController().addListener(this);

   left.addStretch(10);

   GridLayoutWidget grid = top.createGridLayoutWidget(0, "Increment options", 10);
   int row = 0;

   // row++ places the five widgets on grid rows 0 to 4 in this order.
   m_ffidInc = new AutoIncrementWidgets(grid, row++, "FFID increment   ", this);
   m_ffidRecLine = new AutoIncrementWidgets(grid, row++, "Receiver line increment  ", this);
   m_ffidRecPoint = new AutoIncrementWidgets(grid, row++, "Receiver point increment  ", this);
   m_ffidShotLine = new AutoIncrementWidgets(grid, row++, "Shot line increment  ", this);
   m_ffidShotPoint = new AutoIncrementWidgets(grid, row++, "Shot point increment  ", this);

   LinearLayoutWidget lower = middle.createHorizontal(3, null, 10);

   LinearLayoutWidget lowerLeft = lower.createVertical(0, null, 2);
   lowerLeft.addComponent(new JScrollPane(m_list), 10);
   m_list.addListSelectionListener(this);

   LinearLayoutWidget lowerMiddle = lower.createVertical(0, null, 0);
   m_addSelected = lowerMiddle.createButton("Add to selected >>", this, 0);
   m_clearSelected = lowerMiddle.createButton("Clear selected table", this, 0);
   lowerMiddle.addStretch(10);

   lower.addComponent(new JScrollPane(m_table), 10);
   m_table.setModel(m_projectTable);

   LinearLayoutWidget bottom = new LinearLayoutWidget(
                                (LinearLayoutWidget.Direction.Horizontal),
                                3,
                                null
                                );

   bottom.addComponent(m_checkMergeTraceTable, 0);
   // Trace tables are merged unless the user clears this box.
   m_checkMergeTraceTable.setSelected(true);

   bottom.addComponent(m_btnOK, 0);
   bottom.addComponent(m_btnCancel, 0);

   m_btnOK.addActionListener(this);
   m_btnCancel.addActionListener(this);

   bottom.addStretch(10);

   getContentPane().add(middle, BorderLayout.CENTER);
   getContentPane().add(bottom, BorderLayout.SOUTH);

   // Because the dialog is application modal, setVisible(true) below blocks until the dialog is
   // hidden or disposed. Closing the window only hides it, so m_sequence stays null and showDialog
   // can show it again.
   setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
   setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
   setSize(1024, 800);
   setTitle("Create a refraction project using existing projects");
   setLocationRelativeTo(null);

   // The list must be filled before the blocking setVisible call, or it would appear empty.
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
   m_model.clear();
   m_paths.clear();

   String parentPath = SharedApplicationData.staticsProjectPath();
   ArrayList<String> subdirs = Tools_FileSystem.subdirectories(parentPath, false);
   // Sorting keeps m_model and m_paths in the same alphabetical order.
   Collections.sort(subdirs);

   for( String subdir : subdirs )
    {
    String fullProjectPath = parentPath + "/" + subdir;
    String projectName = "";
    // Example: a folder "Line2.xtref" is listed as "Line2", while "Line2" is listed as it is.
    if( subdir.endsWith(".xtref") )
     {
     int endChar = subdir.length() - ".xtref".length();
     projectName = subdir.substring(0,endChar);
     }
    else
     {
     projectName = subdir;
     }
    // Only folders whose path exists are added, and m_model and m_paths are appended together so
    // their indices stay aligned.
    if( Tools_FileSystem.exists_path(fullProjectPath) )
     {
     m_model.addElement(projectName);
     m_paths.add(subdir);
     }
    }
   m_list.setModel(m_model);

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

  }

 /**
  * The folder list is reloaded so that projects created since the last showing appear. The merge
  * table is not cleared, so earlier picks remain.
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
   // The button is disabled first, so any early return or exception leaves it disabled. It is
   // enabled only with a valid name and at least one table entry.
   m_btnOK.setEnabled(false);
   if( !m_nameWidget.checkName() ) return false;
   if( m_projectTable.ProjectList.size() < 1 ) return false;

   m_btnOK.setEnabled(true);
   return true;
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   return false;
   }
  }

 // //////////////////////////////////////////////////////////////////////
 // Auto increment widgets
 // //////////////////////////////////////////////////////////////////////
 protected AutoIncrementWidgets m_ffidInc;
 protected AutoIncrementWidgets m_ffidRecLine;
 protected AutoIncrementWidgets m_ffidRecPoint;
 protected AutoIncrementWidgets m_ffidShotLine;
 protected AutoIncrementWidgets m_ffidShotPoint;

 /**
  * Called from the name widget and from all five increment widgets.
  */
 @Override
 public void handleGenericObjectListener(
  Object sender,
  Object data
  )
  {
  try
   {
   prepAutoInc(true);
   dataOK();
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   }
  }

 // //////////////////////////////////////////////////////////////////////
 // Sequence data
 // //////////////////////////////////////////////////////////////////////
 protected Action_Sequence m_sequence = null;

 public Action_Sequence sequence()
  {
  return m_sequence;
  }

 /**
  * For each of the five fields, entry k in ProjectList gets k times that field's step, so the
  * first entry always gets 0. Example: shot point on with step 10000 and three entries gives 0,
  * 10000 and 20000; with it off, all three get 0. Passing false skips the table refresh.
  */
 protected void prepAutoInc(boolean fire)
  {
  try
   {
   int inc = 0;
   int delta = 0;

   inc = 0;
   delta = 0;
   if( m_ffidShotPoint.on() )
    {
    delta = m_ffidShotPoint.increment();
    }
   for( Entry e : m_projectTable.ProjectList )
    {
    e.ShotPointIncrement = inc;
    inc += delta;
    }

   inc = 0;
   delta = 0;
   if( m_ffidShotLine.on() )
    {
    delta = m_ffidShotLine.increment();
    }
   for( Entry e : m_projectTable.ProjectList )
    {
    e.ShotLineIncrement = inc;
    inc += delta;
    }

   inc = 0;
   delta = 0;
   if( m_ffidRecPoint.on() )
    {
    delta = m_ffidRecPoint.increment();
    }
   for( Entry e : m_projectTable.ProjectList )
    {
    e.RecPointIncrement = inc;
    inc += delta;
    }

   inc = 0;
   delta = 0;
   if( m_ffidRecLine.on() )
    {
    delta = m_ffidRecLine.increment();
    }
   for( Entry e : m_projectTable.ProjectList )
    {
    e.RecLineIncrement = inc;
    inc += delta;
    }

   inc = 0;
   delta = 0;
   if( m_ffidInc.on() )
    {
    delta = m_ffidInc.increment();
    }
   for( Entry e : m_projectTable.ProjectList )
    {
    e.FFIDIncrement = inc;
    inc += delta;
    }

   if( fire ) m_projectTable.fireTableDataChanged();
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   }
  }

 protected void addSelected()
  {
  try
   {
   // The selected indices refer to m_list rows, and these line up with m_paths.
   int[] sel = m_list.getSelectedIndices();
   if( sel == null ) return;
   if( sel.length < 1 ) return;

   for( int n = 0; n < sel.length; n++ )
    {
    int index = sel[n];
    String name = m_paths.get(index);

    boolean alreadySelected = false;
    for( Entry e : m_projectTable.ProjectList )
     {
     // entries hold the project name without the ".xtref" suffix
     alreadySelected = alreadySelected || e.ProjectName.equals(name) || (e.ProjectName + ".xtref").equals(name);
     }
    // A project already in the table is skipped, so selecting it again adds nothing. New entries
    // are appended in ascending list order.
    if( !alreadySelected )
     {
     Entry entry = new Entry();
     if( name.endsWith(".xtref") )
      {
      int endChar = name.length() - ".xtref".length();
      entry.ProjectName = name.substring(0,endChar);
      }
     else
      {
      entry.ProjectName = name;
      }
     m_projectTable.ProjectList.add(entry);
     }
    }

   // Offsets depend on each entry's position, so they are recomputed after new entries are added.
   prepAutoInc(true);

   m_list.clearSelection();

   dataOK();
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   }
  }

 protected void clearSelected()
  {
  try
   {
   m_list.clearSelection();
   m_projectTable.ProjectList.clear();
   // prepAutoInc is not called here, so the table has to be told to redraw directly.
   m_projectTable.fireTableDataChanged();

   dataOK();
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   }
  }
 
 public String projectName()
  {
  try
   {
   return m_nameWidget.name();
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   // On an exception the caller receives the literal text "ERROR" and the error is recorded by
   // ExceptionMonitor.
   return "ERROR";
   }
  }

 @Override
 public void actionPerformed(ActionEvent e)
  {
  try
   {
   if( e.getSource() == m_addSelected )
    {
    addSelected();
    return;
    }
   if( e.getSource() == m_clearSelected )
    {
    clearSelected();
    return;
    }
   if( e.getSource() == m_btnOK )
    {
    // Validity is checked again here, so a click is ignored whenever the name or the table is not
    // valid.
    if( !dataOK() ) return;

    m_sequence = new Action_Sequence();

    Action_MergeProjects merge = new Action_MergeProjects();
    // The merge action gets the table model itself, including the offsets computed by prepAutoInc.
    merge.ProjectList = m_projectTable;

    String parentPath = SharedApplicationData.staticsProjectPath();
    merge.Hasher.string_put("ParentPath", parentPath);
    merge.Hasher.string_put("ProjectName", m_nameWidget.name());
    merge.Hasher.bool_put("MergeTraceTable", m_checkMergeTraceTable.isSelected());

    m_sequence.addAction(merge);

    dispose();
    }
   // After the OK branch disposes, execution falls through to this check, and because the source
   // is not Cancel it returns here. For Cancel, m_sequence keeps its current value.
   if( e.getSource() != m_btnCancel ) return;
   dispose();
   }
  catch(Exception error)
   {
   ExceptionMonitor.add(error);
   }
  }
 }
