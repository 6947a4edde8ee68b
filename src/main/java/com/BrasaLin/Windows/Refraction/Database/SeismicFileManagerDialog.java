/*
 * Lets the user point the project's seismic files at new directories and shows whether each file
 * is found there. The constructor reads the project's FileList table into memory, adds a Status
 * column, and shows the dialog modally, so it returns only after the dialog closes. The path
 * buttons rewrite the Directory column in memory and recompute Status. Only Save writes the
 * directories back: it copies them into a freshly read FileList table, saves that table and asks
 * the project to reload its file information.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class SeismicFileManagerDialog extends JDialog implements ActionListener,GenericObjectListener.Listener
{
	protected RefractionStaticsProject             m_project;

	protected JButton m_pathButton;
	protected JButton m_pathSelectedButton;
	
	protected JButton m_cancelButton;
	protected JButton m_saveButton;
	
	protected JTable                               m_table = new JTable();
	protected Table_Abstract m_fileTable;
	/**
	 * Index of the Status column added to the in-memory table. It is -1 until the first
	 * reloadTable appends the column, so later reloads reuse that one column.
	 */
	private int m_indexStatus = -1;

	public SeismicFileManagerDialog()
	{
		try
		{
			m_project=RefractionStaticsProject.singleton();
			m_fileTable = Table_Memory.readTable(m_project.projectPath(), "FileList");
			
			this.getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);

			LinearLayoutWidget top = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null,0);
			m_pathButton = top.createButton("Choose path for all files", this,0);
			m_pathSelectedButton = top.createButton("Choose path for selected files", this,0);
			top.addStretch(10);
			
			main.addComponent(new JScrollPane(m_table),10);
			
			m_table.setGridColor(Color.LIGHT_GRAY);
			m_table.setShowGrid(true);
			
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addStretch(10);
			
			m_saveButton= bottom.createButton("Save changes and close", this,0);
			
			m_cancelButton= bottom.createButton("Cancel", this,0);
			
			bottom.addStretch(10);
				
			
			this.getContentPane().add(main,BorderLayout.CENTER);
			this.getContentPane().add(bottom,BorderLayout.SOUTH);

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			
			// Without a FileList table, the dialog closes without being shown.
			if (m_fileTable==null){
				this.dispose();
				return;
			}
			
			reloadTable();
			this.setSize(750,450);
			this.setTitle("Seismic file manager");
			this.setLocationRelativeTo(null);
			
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception error)			
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Recomputes Status for every row from Directory and Name, then gives the JTable a new model
	 * so the changes show.
	 */
	protected void reloadTable(){
		try{
			m_fileTable.column_indexOfColumn("FileID");
			int indexName = m_fileTable.column_indexOfColumn("Name");
			int indexPath = m_fileTable.column_indexOfColumn("Directory");
			
			if (m_indexStatus<0) m_indexStatus = m_fileTable.column_append("Status",DataType.Text);
			int indexOK = m_indexStatus;
			for (int n=0;n<m_fileTable.row_count();n++){
				String name = m_fileTable.getString(n, indexName);
				String path = m_fileTable.getString(n, indexPath);
				
				String baseName="";
				// A name ending in .xtref is checked without that suffix. For example, Name
				// line1.xtref in Directory /data checks /data/line1 and then /data/line1_wcf.
				if (name.endsWith(".xtref")){
					int endChar = name.length()-".xtref".length();
					baseName = name.substring(0, endChar);
				}
				else{
					baseName = name;
				}
				
				String fullPath = path+"/"+baseName;
				String fullPathwcf = fullPath+"_wcf";
				
				// The plain file is checked first and gives Okay. A _wcf file is reported as
				// compressed, and if neither exists the row reads Not found.
				if (Tools_FileSystem.exists_file(fullPath)){
					m_fileTable.putString(n, indexOK, "Okay");
				}
				else if (Tools_FileSystem.exists_file(fullPathwcf)){
					m_fileTable.putString(n, indexOK, "Okay, compressed");
				}
				else{
					m_fileTable.putString(n, indexOK, "Not found");
				}
			}
			m_table.setModel(new Table_SimpleModel(m_fileTable));
			
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void handleGenericObjectListener(Object sender, Object data) {
		
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		try{
			if (e.getSource()==m_pathSelectedButton){
				// Selected row indices from the JTable are used directly as row indices of
				// m_fileTable.
				int[] rows = m_table.getSelectedRows();
				if (rows==null) return;
				if (rows.length<1) return;
				
				String path = Tools_Chooser.getDirectory("Select path for selected files");
				if (path==null) return;
				
				int indexPath = m_fileTable.column_indexOfColumn("Directory");
				
				for (int r=0;r<rows.length;r++){
					int n = rows[r];
					m_fileTable.putString(n, indexPath, path);
				}
				reloadTable();
			}
			if (e.getSource()==m_pathButton){
				String path = Tools_Chooser.getDirectory("Select path for all files");
				if (path==null) return;
				
				int indexPath = m_fileTable.column_indexOfColumn("Directory");
				
				for (int n=0;n<m_fileTable.row_count();n++){
					m_fileTable.putString(n, indexPath, path);
				}
				reloadTable();			
			}
			// Only Directory is copied, into a freshly read FileList table, so the Status column
			// is not saved. Rows are paired by position, so the stored table must have the same
			// rows in the same order as when the dialog opened.
			if (e.getSource()==m_saveButton){
				Table_Abstract projectTable = Table_Memory.readTable(m_project.projectPath(), "FileList");
				int indexProject = projectTable.column_indexOfColumn("Directory");
				int indexLocal = m_fileTable.column_indexOfColumn("Directory");
				for (int n=0;n<m_fileTable.row_count();n++){
					String path = m_fileTable.getString(n, indexLocal);
					projectTable.putString(n, indexProject, path);
				}
				projectTable.saveToPath(m_project.projectPath());
				m_project.reloadFileInfo(false);
				dispose();
			}
			// Cancel drops every directory change, since the changes exist only in the in-memory
			// table.
			if (e.getSource()==m_cancelButton){
				dispose();
			}
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
		
	}
	
}
