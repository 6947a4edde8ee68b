/*
 * Shows the current project's trace table in a scrolling table, with a toolbar that refreshes the
 * table, runs SQL column math, exports geometry, sets a column to a constant, scrolls to a typed
 * row and creates or restores backups. All buttons, the row field and an hourly timer report to
 * actionPerformed. Backup menu choices arrive through handlePopupMenuButton, and project-wide
 * Messenger notifications arrive through handleMessenger. Every path that changes the table's data
 * ends in reloadTable, which builds a fresh TraceTable_SimpleModel over the project's trace table.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.Action_ExportTraceTableToCSV;
import com.BrasaLin.Action.Import.Action_ImportTraceTableFromCSV;
import com.BrasaLin.Action.JDBC.Action_TraceTableSQL;
import com.BrasaLin.Data.TraceTable.TraceTable_SimpleModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.JDBC.ColumnMathDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * A widget displaying the trace table of the current project.
 */
public class TraceTableWidget extends LinearLayoutWidget implements ActionListener, PopupMenuButton.Listener, Messenger.Listener, ISaveableFrame {

	public String TAB_NAME() {return "com.BrasaLin.Windows.Refraction.TraceTableWidget";}
	
	public String TAB_LABEL() {return "Trace";}
	public String TAB_DESCRIPTION() {return "Trace table";}
	public boolean TAB_UNIQUE() {return true;}
	
	/**
	 * Displays the trace table.
	 */
	protected ScrollTable           m_table;
	
	/**
	 * The toolbar buttons.
	 */
	protected JButton               m_constButton,    m_refreshButton, m_testMathButton, m_totalButton;
	
	/**
	 * The row number to scroll to. Pressing Enter in this field fires actionPerformed, which calls
	 * scrollToRow.
	 */
	protected JTextField m_txtRow = new JTextField("0");

	protected JProgressBar m_progress = new JProgressBar();
	
	
	/**
	 * Starts unchecked. The hourly timer only writes a backup while this box is selected.
	 */
	protected JCheckBox m_chk_auto_backup = new JCheckBox("Backup every hour");

	protected PopupMenuButton m_backupButton;
	/**
	 * These four strings are both the menu labels and the keys that handlePopupMenuButton matches,
	 * ignoring case, so changing a label changes both at once.
	 */
	protected String m_backup_CSV_Create  = "CSV - create backup";
	protected String m_backup_CSV_Load    = "CSV - restore backup";
	protected String m_backup_Binary_Create = "Binary - create backup";
	protected String m_backup_Binary_Load = "Binary - restore backup";
	
	/**
	 * The auto-backup timer.
	 */
	protected javax.swing.Timer m_timer = new javax.swing.Timer(1000*3600,this);
	
	/**
	 * Both dialogs are created on first use and then reused, so their settings persist between
	 * openings.
	 */
	protected ExportTotalDialog m_ExportTotalDialog;
	protected TraceTable_SetConstDialog m_constDialog;
	
	/**
	 * Constructor.
	 */
	public TraceTableWidget() {
		
		super(Direction.Vertical, 3, null);
		
		try {
			LinearLayoutWidget top=createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);
			m_refreshButton = top.createButton("Refresh", this, 0);
			
			m_testMathButton= top.createButton("SQL math", this, 0);
			m_testMathButton.setToolTipText("This is very flexible, but slow");
			
			m_totalButton = top.createButton("Export geometry", this, 0);
			m_constButton = top.createButton("Set column to constant", this, 0);
			
			top.createLabel("Row:", 4, 0);
			top.addComponent(m_txtRow, 2);
			m_txtRow.addActionListener(this);
			
			top.addStretch(10);
			
			{
				// The popup button calls handlePopupMenuButton with the text of the chosen option.
				m_backupButton = new PopupMenuButton(null, "Backup options...", this);
				
				m_backupButton.addOption(m_backup_Binary_Create);
				m_backupButton.addOption(m_backup_Binary_Load);
				
				m_backupButton.addOption(m_backup_CSV_Create);
				m_backupButton.addOption(m_backup_CSV_Load);
				
				top.addComponent(m_backupButton,  0);

				m_chk_auto_backup.setSelected(false);
				top.addComponent(m_chk_auto_backup, 0);
			}
			
			{
				m_table = new ScrollTable();
				
				this.addComponent(m_table, 10);
			}
			// Fills the table once at construction, after m_table exists, since reloadTable works
			// on m_table.
			reloadTable();
			
			// Registering here means later pick and reload messages refresh this widget.
			Messenger.singleton().addListener(this);
			
			m_timer.start();
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void handleMessenger(Messenger.Message message, Object sender, Object data) {
		
		try {
			
			// A new pick column or a reloaded trace table changes the table's shape, so a new
			// model is built instead of a repaint being requested.
			if(message==Messenger.Message.PickColumnAdded || message==Messenger.Message.TraceTableReloaded) {
				reloadTable();
				return;
			}
			if(message==Messenger.Message.PicksChanged) {
				
				// If no model is set, the table is rebuilt from scratch.
				if(m_table.table().getModel()==null) {
					reloadTable();
					return;
				}
				
				// When picks change, only the values differ, so the existing model is told its
				// data changed. Any other model type, such as the empty one left by a failed
				// reload, is not refreshed here.
				if(m_table.table().getModel() instanceof TraceTable_SimpleModel) {
					TraceTable_SimpleModel model = (TraceTable_SimpleModel)m_table.table().getModel();
					model.fireTableDataChanged();
				}
				return;
			}
			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void handlePopupMenuButton(PopupMenuButton button, String text) {
		
		try {
			RefractionStaticsProject rsp = RefractionStaticsProject.singleton();
			
			if(text.equalsIgnoreCase(this.m_backup_Binary_Create)) {
				RefractionStaticsProject.singleton().trace_table_create_backup();
				JOptionPane.showMessageDialog(this, "Trace table backup created");
			}
			
			if(text.equalsIgnoreCase(m_backup_Binary_Load)) {
				
				boolean ok=RefractionStaticsProject.singleton().trace_table_restore_backup();
				
				if(ok)
					JOptionPane.showMessageDialog(this, "Trace table backup restored");
				else
					JOptionPane.showMessageDialog(this, "Backup could not be restored.", "Restore error", JOptionPane.ERROR_MESSAGE);
				
				// The table is reloaded whether or not the restore succeeded, so it matches
				// whatever the trace table now holds.
				reloadTable();
			}
			
			if(text.equalsIgnoreCase(this.m_backup_CSV_Create)) {
				
				Action_ExportTraceTableToCSV action = new Action_ExportTraceTableToCSV();
				
				// Both CSV backup actions are given the name "Backup" under the key "Name" and run
				// through the project.
				action.Hasher.string_put("Name",  "Backup");
				
				RefractionStaticsProject.singleton().executeSingleAction(action);
			}
			
			if(text.equalsIgnoreCase(this.m_backup_CSV_Load)) {
				
				Action_ImportTraceTableFromCSV action = new Action_ImportTraceTableFromCSV();
				
				action.Hasher.string_put("Name",  "Backup");
				
				RefractionStaticsProject.singleton().executeSingleAction(action);
			}
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void scrollToRow() {
		
		try {
			RefractionStaticsProject rsp = RefractionStaticsProject.singleton();
			int   row   = Tools_Widget.extractInteger(m_txtRow, 0, 0, 1000000000);
			
			final JTable table=m_table.table();
			// Column 0 is used because only the vertical position matters. The cell rectangle,
			// spacing included, is scrolled into view.
			table.scrollRectToVisible(table.getCellRect(row, 0, true));
		}
		catch(Exception e) {
			
		}
	}
	
	
	protected void reloadTable() {
		
		try {
			

			// An empty model is set before the trace table is fetched, so if fetching fails the
			// table shows nothing instead of stale rows.
			m_table.table().setModel(new DefaultTableModel());
			
			
			RefractionStaticsProject rsp = RefractionStaticsProject.singleton();
			
			ITraceTable_Wrapper ttw=rsp.traceTableWrapper();
			
			ITraceTable tt=ttw.traceTable();
			
			TraceTable_SimpleModel model = new TraceTable_SimpleModel(tt);
			
			m_table.table().setModel(model);
			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void exportTotal() {
		
		try {
			// Built lazily on the first export and kept for later uses.
			if(m_ExportTotalDialog==null) {
				m_ExportTotalDialog = new ExportTotalDialog();
			}
			
			m_ExportTotalDialog.showDialog();
			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	
	public void actionPerformed(ActionEvent e) {
		
		try {
			
			// The timer branch has no return, but the timer never matches any of the later
			// sources, so control simply falls through to the end.
			if(e.getSource()==m_timer) {
				
				if(m_chk_auto_backup.isSelected()) {
					RefractionStaticsProject rsp = RefractionStaticsProject.singleton();
					
					rsp.trace_table_create_backup();
				}
			}
			
			if(e.getSource()==m_txtRow) {
				scrollToRow();
				return;
			}
			
			if(e.getSource()==m_totalButton) {
				exportTotal();
				return;
			}
			
			if(e.getSource()==m_constButton) {
				
				if(m_constDialog==null) {
					m_constDialog=new TraceTable_SetConstDialog();
				}
				
				// The set-constant dialog is application-modal, so this call blocks until it is
				// closed. The table is then reloaded whether or not a value was written.
				m_constDialog.showDialog();
				
				reloadTable();
				
				return;
			}
			
			if(e.getSource()==m_testMathButton) {
				
				// RunTraceOkay and TraceSQL are read straight after construction. The SQL is
				// passed to Action_TraceTableSQL under the key "SQL" and executed through the
				// project.
				ColumnMathDialog dlg=new ColumnMathDialog("Trace",null, "Trace table column math",null);
				
				if(dlg.RunTraceOkay==false) return;
				
				String sql=dlg.TraceSQL;
				
				
				Action_TraceTableSQL action=new Action_TraceTableSQL();
				action.Hasher.string_put("SQL", sql);
				RefractionStaticsProject.singleton().executeSingleAction(action);

				return;
			}
	
			if(e.getSource()==m_refreshButton) {
				
				reloadTable();

				
				return;
			}
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
