/*
 * Builds a modal dialog that overwrites one pick column of the project's trace table for the
 * traces that pass the user's conditions. In offset-range mode it asks only for the pick column
 * and an offset range. Otherwise it offers FBP-only or all-column listing, a branch option, the
 * polygon widget and four column filter rows. showDialog fills the combo boxes from the trace
 * table and geometry database, then blocks while the dialog is open. Pressing Kill picks copies
 * the widget state into a TraceTable_Scanner_SetValue and runs it over the table, and this dialog
 * receives progress through setPercentDone.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_SetValue;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.PolygonUsageWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickKillDialog
   extends JDialog
   implements ActionListener, ItemListener, ITraceTableScannerMonitor
{
   /**
    * One row of the column filter grid: when OnCheck is ticked, the row becomes a selector on the
    * chosen table and column, limited by the min and max from its text fields.
    */
   protected class FilterPanelEntry
   {
      public JCheckBox OnCheck = new JCheckBox("Apply");
      public JComboBox<String> TableCombo = new JComboBox<String>();
      public ComboStringListWrapper ColumnCombo = new ComboStringListWrapper();
      public JTextField MinText = new JTextField("0");
      public JTextField MaxText = new JTextField("1000");
      
      /**
       * The item order here fixes the index mapping that table() and reloadFilterColumns rely on:
       * 0 is Shot, 1 is Receiver and 2 is Trace.
       */
      public FilterPanelEntry()
      {
         TableCombo.addItem("Shot");
         TableCombo.addItem("Receiver");
         TableCombo.addItem("Trace");
         TableCombo.setSelectedIndex(0);
         
      }
      
      /**
       * Parses MinText with default 0.0 and limits of -1.0e30 to 1.0e30, the same arguments that
       * max() passes for MaxText.
       */
      public double min()
      { return Tools_Widget.extractDouble(MinText, 0.0, -1.0e30, 1.0e30); }
      
      public double max()
      { return Tools_Widget.extractDouble(MaxText, 0.0, -1.0e30, 1.0e30); }
      
      /**
       * Returns null after logging if the combo throws, so the selector built in actionPerformed
       * then receives a null column name.
       */
      public String column()
      {
         try
         { return ColumnCombo.getSelectedString(); }
         catch (Exception error)
         {
            ExceptionMonitor.add(error);
            return null;
         }
      }
      
      /**
       * Any index other than 0 or 1, including -1 when nothing is selected, yields Trace.
       */
      public String table()
      {
         if (TableCombo.getSelectedIndex() == 0)
            return "Shot";
         else if (TableCombo.getSelectedIndex() == 1)
            return "Receiver";
         else
            return "Trace";
      }
   }
   
   /**
    * Filled with four rows only when not in offset-range mode. In that mode it stays empty, so
    * reloadFilterColumns and the selector loop in actionPerformed do nothing.
    */
   protected ArrayList<FilterPanelEntry> m_filterList = new ArrayList<FilterPanelEntry>();
   protected JButton m_btnOK = new JButton("Kill picks");
   protected JButton m_btnCancel = new JButton("Close");
   protected JRadioButton m_allRadio = new JRadioButton("Show all columns");
   protected JRadioButton m_fbpRadio = new JRadioButton("Just show FBP columns");
   protected ButtonGroup m_group = new ButtonGroup();
   protected ComboStringListWrapper m_combo = new ComboStringListWrapper();
   protected PolygonUsageWidget m_polygonWidget = new PolygonUsageWidget();
   protected JCheckBox m_killOutsideBranch = new JCheckBox("Only kill picks not assigned to a branch");
   protected JTextField m_txtMinOffset = new JTextField("0");
   protected JTextField m_txtMaxOffset = new JTextField("40000");
   /**
    * Its maximum is set to 1000 in the constructor, so setPercentDone can show tenths of a
    * percent.
    */
   protected JProgressBar m_progress = new JProgressBar();
   
   /**
    * Set false by showDialog and true only after a scan completes; callers read it once the modal
    * dialog returns.
    */
   public boolean OK = false;
   
   /**
    * Chooses the layout and is copied into the scanner's SetIfInsideOffsetRange flag.
    */
   protected boolean m_offsetRange;
   
   public PickKillDialog(boolean offsetRange)
   {
      try
      {
         m_offsetRange = offsetRange;
         
         getContentPane().setLayout(new BorderLayout());
         
         LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
         
         GridLayoutWidget grid = middle.createGridLayoutWidget(3, "Select pick version", 0);
         grid.addSimple(0, new JLabel("Version"), m_combo);
         // Names the preferred version before the list has any entries; loadColumns fills the list
         // later, from showDialog.
         m_combo.setPreferredSelected("FBP_User");
         
         // The FBP radio starts selected, so the version list first shows only the columns found
         // with the FBP_ prefix. In offset-range mode neither radio is added or selected, so
         // loadColumns lists every column.
         if (!m_offsetRange)
         {
            LinearLayoutWidget sub = middle.createVertical(3, "Column options", 0);
            m_group.add(m_fbpRadio);
            m_group.add(m_allRadio);
            m_fbpRadio.addActionListener(this);
            m_allRadio.addActionListener(this);
            sub.addComponent(m_fbpRadio, 0);
            sub.addComponent(m_allRadio, 0);
            m_fbpRadio.setSelected(true);
         }
         
         if (m_offsetRange)
         {
            grid = middle.createGridLayoutWidget(3, "Offset range options", 0);
            grid.addSimple(0, new JLabel("Minimum offset"), m_txtMinOffset);
            grid.addSimple(1, new JLabel("Maximum offset"), m_txtMaxOffset);
         }
         
         if (!m_offsetRange)
         {
            LinearLayoutWidget sub = middle.createVertical(3, "Branch options", 0);
            sub.addComponent(m_killOutsideBranch, 0);
            
            middle.addComponent(m_polygonWidget, 0);
            
            GridLayoutWidget filterGrid = middle.createGridLayoutWidget(2, "Column filter options", 0);
            
            int row = 0;
            JLabel lbl = new JLabel("Note: all selected filters must be valid before the pick is killed");
            lbl.setForeground(Color.blue);
            filterGrid.addComponent(lbl, row, 0, 1.0, 1.0, 1, 5);
            row++;
            
            int colOn = 0, colTable = 1, colCol = 2, colMin = 3, colMax = 4;
            filterGrid.addComponent(new JLabel("On?"), row, colOn, 1.0, 1.0);
            filterGrid.addComponent(new JLabel("Table"), row, colTable, 1.0, 1.0);
            filterGrid.addComponent(new JLabel("Column"), row, colCol, 1.0, 21.0);
            filterGrid.addComponent(new JLabel("Minimum"), row, colMin, 1.0, 1.0);
            filterGrid.addComponent(new JLabel("Maximum"), row, colMax, 1.0, 1.0);
            row++;
      
            // Each row's table combo reports to itemStateChanged, which refreshes the column lists
            // of all four rows, not only the row that changed.
            for (int k=0; k<4; k++)
            {
               FilterPanelEntry panel = new FilterPanelEntry();
               
               filterGrid.addComponent(panel.OnCheck, row, colOn, 1.0, 1.0);
               filterGrid.addComponent(panel.TableCombo, row, colTable, 1.0, 1.0);
               filterGrid.addComponent(panel.ColumnCombo, row, colCol, 1.0, 21.0);
               filterGrid.addComponent(panel.MinText, row, colMin, 1.0, 1.0);
               filterGrid.addComponent(panel.MaxText, row, colMax, 1.0, 1.0);
               
               panel.TableCombo.addItemListener(this);
               
               m_filterList.add(panel);
               
               row++;
            }
         }
         
         // setPercentDone maps 0 to 99.99 percent onto 0 to 999 of this range.
         m_progress.setMaximum(1000);
         middle.addComponent(m_progress, 0);
         middle.addStretch(10);
         
         LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
         bottom.addComponent(m_btnOK, 0);
         bottom.addComponent(m_btnCancel, 0);
         
         m_btnOK.addActionListener(this);
         m_btnCancel.addActionListener(this);
         
         bottom.addStretch(10);
         
         getContentPane().add(middle, "Center");
         getContentPane().add(bottom, "South");
         // Application modality makes setVisible(true) in showDialog block until the dialog is
         // hidden or disposed. The window close button only hides it.
         setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
         pack();
         // Widens the packed size by 300 pixels and leaves the height unchanged.
         setSize(getSize().width + 300, getSize().height);
         setTitle("Kill picks");
         setLocationRelativeTo(null);
      }
      catch (Exception error)
      { ExceptionMonitor.add(error); }
   }
   
   /**
    * Called by the scanner during killer.scan. The percent is clamped to 0 through 99.99 and
    * scaled by ten, so 42.5 gives 425, 150 gives 999 and -5 gives 0. The scan runs on the event
    * thread inside actionPerformed, so paintImmediately is needed for the bar to redraw before the
    * scan returns.
    */
   @Override
   public void setPercentDone(double percent)
   {
      try
      {
         percent = Math.max(percent, 0.0);
         percent = Math.min(percent, 99.99);
         m_progress.setValue((int)(percent * 10.0));
         m_progress.paintImmediately(0, 0, 500, 30);
      }
      catch (Exception error)
      { ExceptionMonitor.add(error); }
   }

   public void setMessage(String message)
   {  }
   
   /**
    * Returns null after logging when the project lookup throws.
    */
   protected IDatabaseConnection database()
   {
      try
      { return RefractionStaticsProject.singleton().geometryDatabase(); }
      catch (Exception ex)
      { ExceptionMonitor.add(ex); return null; }
   }

   /**
    * Re-reads the Shot and Receiver column names from the geometry database on every call and
    * gives each filter row the list for its selected table. The Trace table offers only Offset.
    */
   protected void reloadFilterColumns()
   {
      try
      {
         ArrayList<String> recCols = database().listOfColumnNames("Receiver");
         ArrayList<String> shotCols = database().listOfColumnNames("Shot");

         ArrayList<String> traceCols = new ArrayList<String>();
         traceCols.add("Offset");
         
         for (FilterPanelEntry panel : m_filterList)
         {
            if (panel.TableCombo.getSelectedIndex() == 0)
               panel.ColumnCombo.setStringArray(shotCols);
            else if (panel.TableCombo.getSelectedIndex() == 1)
               panel.ColumnCombo.setStringArray(recCols);
            else
               panel.ColumnCombo.setStringArray(traceCols);
         }
      }
      catch (Exception error)
      { ExceptionMonitor.add(error); }
   }
   
   /**
    * A combo selection change delivers both a deselect and a select event, so the column lists are
    * reloaded twice per change.
    */
   @Override
   public void itemStateChanged(ItemEvent e)
   {
      try
      { reloadFilterColumns(); }
      catch (Exception error)
      { ExceptionMonitor.add(error); }    
   }
   
   /**
    * Fills the version combo from the trace table. While the FBP radio is selected it lists only
    * the names found with the FBP_ prefix; otherwise it lists every column.
    */
   protected void loadColumns()
   {
      try
      {
         ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
         
         ArrayList<String> cols = null;
         
         if (m_fbpRadio.isSelected())
            cols = table.columns("FBP_");
         else
            cols = table.columns();
         
         m_combo.setStringArray(cols);
      }
      catch (Exception error)
      { ExceptionMonitor.add(error); }
   }
   
   /**
    * Resets OK and refills the version, polygon and filter widgets before showing, so changes made
    * to the project since the last showing are picked up. setVisible then blocks until the dialog
    * closes.
    */
   public void showDialog()
   {
      try
      {
         OK = false;
         
         loadColumns();
         m_polygonWidget.updateChecks();
         reloadFilterColumns();
         
         m_progress.setValue(0);
         
         setVisible(true);
         requestFocus();
      }
      catch (Exception error)
      { ExceptionMonitor.add(error); }
   }
   
   protected boolean dataOK()
   {
      return true;
   }
   
   /**
    * Either radio reloads the version list. Kill picks checks for the required columns, asks for
    * confirmation, then configures and runs the scanner. The dialog stays open afterwards, so
    * several kills can be run before Close disposes it.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         if ((e.getSource() == m_allRadio) || (e.getSource() == m_fbpRadio))
         {
            loadColumns();
            return;
         }

         if (e.getSource() == m_btnOK)
         {
            int res;
            
            ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            
            String col = m_combo.getSelectedString();
            
            // Required columns are matched without regard to case, so shotid or INLINE are also
            // refused, before any confirmation is asked.
            boolean fixed = false;
            if (col.equalsIgnoreCase("ShotID"))
               fixed = true;
            else if (col.equalsIgnoreCase("ReceiverID"))
               fixed = true;
            else if (col.equalsIgnoreCase("Inline"))
               fixed = true;
            else if (col.equalsIgnoreCase("Crossline"))
               fixed = true;
            else if (col.equalsIgnoreCase("FileID"))
               fixed = true;
            else if (col.equalsIgnoreCase("IndexInFile"))
               fixed = true;

            if (fixed)
            {
               JOptionPane.showMessageDialog(null, "Cannot modify a required column", "Cannot copy column", JOptionPane.ERROR_MESSAGE);
               return;
            }
               
            res = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + col + "?", "Confirm pick kill", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (res != JOptionPane.OK_OPTION)
               return;
            
            // The wait cursor is restored after the scan and also in the catch block, so a failure
            // during the scan does not leave it set.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            TraceTable_Scanner_SetValue killer = new TraceTable_Scanner_SetValue();
            
            // Value the scanner is given to write into the chosen column.
            killer.Value = -9999.0F;
            
            killer.ColumnIndex = table.column_indexOfColumn(col);
            killer.SetIfInsideOffsetRange = m_offsetRange;
            // Offsets are passed limits of 0 to 40000, with defaults 0 and 20000. The field's
            // initial text of 40000 is at that limit.
            killer.MinimumOffset = Tools_Widget.extractDouble(m_txtMinOffset, 0.0, 0.0, 40000.0);
            killer.MaximumOffset = Tools_Widget.extractDouble(m_txtMaxOffset, 20000.0, 0.0, 40000.0);
            
            // The three polygon flags come from the polygon widget's current check states.
            killer.CheckIfMidInsidePolygon = m_polygonWidget.midpointInside();
            killer.CheckIfRecInsidePolygon = m_polygonWidget.receiverInside();
            killer.CheckIfShotInsidePolygon = m_polygonWidget.shotInside();
            
            killer.RequireOutsideBranch = m_killOutsideBranch.isSelected();
            
            // Only ticked rows add a selector; the grid's note says all selected filters must be
            // valid before a pick is killed.
            for (FilterPanelEntry panel : m_filterList)
            {
               if (panel.OnCheck.isSelected())
                  killer.addColumnSelector(panel.table(), panel.column(), panel.min(), panel.max());
            }
            
            // Passing this dialog as the monitor routes progress to setPercentDone.
            killer.scan(table, this);
            
            setCursor(Cursor.getDefaultCursor());
            // Resetting the bar after the scan leaves it empty for the next run.
            m_progress.setValue(0);
            
            OK = true;
 
            return;
         }
         
         // Close disposes the dialog, whereas the window close button only hides it.
         if (e.getSource() == m_btnCancel)
         {
            dispose();
            return;
         }
      }
      catch (Exception error)
      { 
         setCursor(Cursor.getDefaultCursor());
         ExceptionMonitor.add(error); 
      }
   }
}
