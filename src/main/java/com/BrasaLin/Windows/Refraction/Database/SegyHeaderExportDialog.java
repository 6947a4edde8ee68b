/*
 * Edits a list of mappings, each pairing a Shot, Receiver or Trace column with an offset and a
 * header value type, and hands that list to a trace table scanner that writes SEG-Y files into a
 * chosen output directory. The list lives in m_list and is shown through 25 fixed rows of widgets,
 * where only the first m_list.size() rows are visible and row n edits entry n. Most edits go
 * straight into m_list and are then written to a comma-separated map file whose path is remembered
 * in the shared parameter tree. The constructor loads the map file. Column choices can only match
 * real columns after showDialog loads the column names from the geometry database and the trace
 * table.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_SegyHeaderExport;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SegyHeaderExportDialog extends JDialog implements GenericObjectListener.Listener, ActionListener,ITraceTableScannerMonitor {

	/**
	 * One header mapping. Its defaults, used for a row added with Add, are the Shot table, the
	 * Easting column, offset 73 and the Int type. Only Table, Column, Offset and Type are set by
	 * this dialog and written to the map file.
	 */
	public static class Entry{
		public String Table = "Shot";
		public String Column = "Easting";
		public int Offset = 73;
		public DataType Type = DataType.Int;
		
		public boolean Valid=false;
		public boolean IsShot=false;
		public boolean IsRec=false;
		public boolean IsTrace=false;
		public int ColumnIndex;
		public DataType InputType=DataType.Int;
		public boolean ApplyElevScalar=false;
		public boolean ApplyCoordScalar=false;
	}
	/**
	 * Entries in display order. Index n matches widget row n in m_widgetList, and the size decides
	 * how many rows are visible.
	 */
	public ArrayList<Entry> m_list = new ArrayList<Entry>();
	
	/**
	 * Widgets for one editable row. setVisible shows or hides the whole row at once.
	 */
	protected class EntryWidgets{
		public JButton Remove = new JButton("Remove");
		public ComboStringListWrapper Table = new ComboStringListWrapper("Shot");
		public ComboStringListWrapper Column = new ComboStringListWrapper();
		public JTextField Offset = new JTextField("0");
		public ComboStringListWrapper Type = new ComboStringListWrapper();
		
		public void setVisible(boolean v){
			Remove.setVisible(v);
			Table.setVisible(v);
			Column.setVisible(v);
			Offset.setVisible(v);
			Type.setVisible(v);
		}
	}
	
	/**
	 * Filled once in the constructor with 25 rows. Rows are hidden rather than removed, so the
	 * grid layout stays fixed.
	 */
	protected ArrayList<EntryWidgets> m_widgetList = new ArrayList<EntryWidgets>();
	
	protected FileWidget m_outputDir;
	
	protected JButton m_btnSave;
	protected JButton m_btnSaveAs;
	protected JButton m_btnOpen;
	
	protected JTextField m_txtFileName = new JTextField("");

	protected RefractionStaticsProject             m_project;

	protected JButton                              m_btnAdd = new JButton("Add");
	protected JButton                              m_btnCancel = new JButton("Cancel");
	protected JButton                              m_btnExport = new JButton("Export header information");

	/**
	 * Column names offered for each table. They are loaded in showDialog and read by
	 * updateColumnList, and they stay null until showDialog runs.
	 */
	protected ArrayList<String> m_colListShot;
	protected ArrayList<String> m_colListRec;
	protected ArrayList<String> m_colListTrace;
	
	public SegyHeaderExportDialog(){
		try{
			m_project=RefractionStaticsProject.singleton();
			this.getContentPane().setLayout(new BorderLayout());	
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
				m_outputDir = new FileWidget(true,false,0,"Output directory - SEG-Y files will be saved here",this);
				main.addComponent(m_outputDir,0);
				
				LinearLayoutWidget sub = main.createHorizontal(0, "Output dictionary file name",0);
				sub.addComponent(m_txtFileName,10);
				m_txtFileName.setEditable(false);
				m_btnSave = sub.createButton("Save",this,0);
				m_btnSaveAs = sub.createButton("Save as",this,0);
				m_btnOpen = sub.createButton("Open",this,0);
			
				// The map file defaults to SegyExportMap.txt in the home directory unless the
				// parameter tree holds a SegyExportMap value, which Save as and Open store.
				String file = SharedApplicationData.singleton().homeDirectory()+"/SegyExportMap.txt";
				file = SharedApplicationData.singleton().getParameterTree().string_get("SegyExportMap", file);
				m_txtFileName.setText(file);
				
				// The output directory starts empty unless an earlier export stored
				// SegyExportPath.
				String dir = "";
				dir = SharedApplicationData.singleton().getParameterTree().string_get("SegyExportPath", dir);
				m_outputDir.setText(dir);
				
				sub=main.createHorizontal(3, null,0);
				// createButton returns new buttons that replace the ones created with the fields,
				// so actionPerformed compares event sources against these.
				m_btnAdd = sub.createButton("Add",this,0);
				sub.addStretch(10);
				m_btnCancel = sub.createButton("Cancel",this,0);
				m_btnExport = sub.createButton("Begin export",this,0);
			
			GridLayoutWidget grid = main.createGridLayoutWidget(0,"",0);
			
			ArrayList<String> typeList = new ArrayList<String>();
			typeList.add(DataType.Int.Description);
			typeList.add(DataType.Short.Description);
			typeList.add(DataType.Float.Description);

			ArrayList<String> tableList = new ArrayList<String>();
			tableList.add("Shot");
			tableList.add("Receiver");
			tableList.add("Trace");
			
			int row=0;
			double weightTable = 1.0;
			double weightColumn=3.0;
			double weightOffset = 1.0;
			double weightType=1.0;
			grid.addComponent(new JLabel(" "),row,0,0,0);
			grid.addComponent(new JLabel("Table"),row,1,0,weightTable);
			grid.addComponent(new JLabel("Column"),row,2,0,weightColumn);
			grid.addComponent(new JLabel("Offset"),row,3,0,weightOffset);
			grid.addComponent(new JLabel("Header type"),row,4,0,weightType);
			row++;
			// Each row registers this dialog for Enter in the offset field, for the Remove button
			// and for all three combos, so the handlers find the row by comparing the event source
			// with each row's widgets.
			for (int n=0;n<25;n++){			
				EntryWidgets w = new EntryWidgets();
				m_widgetList.add(w);
				
				grid.addComponent(w.Remove,row,0,0,0);
				
				grid.addComponent(w.Table,row,1,0,weightTable);

				grid.addComponent(w.Column,row,2,0,weightColumn);
				
				grid.addComponent(w.Offset,row,3,0,weightOffset);
				
				grid.addComponent(w.Type,row,4,0,weightType);

				w.Offset.addActionListener(this);
				w.Remove.addActionListener(this);
				w.Table.listener().addListener(this);
				w.Column.listener().addListener(this);
				w.Type.listener().addListener(this);

				w.Table.setStringArray(tableList);
				w.Type.setStringArray(typeList);

				row++;
			}
						
			sub = main.createVertical(3, null,10);
			
			
			this.getContentPane().add(main,BorderLayout.CENTER);
			Tools_FontChanger.changeSizeOfFont(main, -2,null,true);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(HIDE_ON_CLOSE);
			
			this.pack();
			this.setSize(this.getWidth() + 300, 600);
			this.setTitle("Export database to SEG-Y headers");
			this.setLocationRelativeTo(null);
			
			// Loads the saved mappings into m_list and the visible rows. Column names are not
			// loaded yet at this point, so showDialog refreshes the rows again.
			read();
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
		
	
	}
	public void showDialog(){
		try{
			m_project=RefractionStaticsProject.singleton();
			// For a project that is not based on SEG-Y files, the user gets an error message and
			// the dialog is not shown.
			if (m_project.isOrigin("SEGY")==false){
				JOptionPane.showMessageDialog(null, "Project must be based on SEG-Y files", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Shot and receiver columns come from the geometry database and trace columns from the
			// trace table. The combos are refilled with these lists before the saved entries are
			// copied back in, so each saved column is looked up among the right table's columns.
			m_colListRec = database().listOfColumnNames("Receiver");
			m_colListShot = database().listOfColumnNames("Shot");
			
			m_colListTrace = m_project.traceTableWrapper().traceTable().columns();
			
			updateAllColumnList();
			copyToControls();
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Progress from the export scan is only printed to standard output.
	 */
	@Override
	public void setPercentDone(double percent) {
		try{
			System.out.println("Percent segy update = "+percent);
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
		
	}
	@Override
	public void setMessage(String message) {
		
	}

	/**
	 * Shows row n only when n is below the entry count. With 3 entries, rows 0 to 2 are visible
	 * and rows 3 to 24 are hidden.
	 */
	public void setVis(){
		try{
			int num = m_list.size();
			for (int n=0;n<m_widgetList.size();n++){
				EntryWidgets w = m_widgetList.get(n);
				w.setVisible( n<num );
			}
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
		
	}
	
	protected void updateAllColumnList(){	
		try{
			for (EntryWidgets w:m_widgetList){
				updateColumnList(w.Table, w.Column);
			}
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
		
	}
	/**
	 * Table names match case-insensitively. Shot and Receiver pick their own lists, and any other
	 * name, Trace included, gets the trace table columns.
	 */
	protected void updateColumnList(ComboStringListWrapper tbl,ComboStringListWrapper col){
		try{
			String table = tbl.getSelectedString();
			if (table.equalsIgnoreCase("Shot")){
				col.setStringArray(m_colListShot);
			}
			else if (table.equalsIgnoreCase("Receiver")){
				col.setStringArray(m_colListRec);
			}
			else{
				col.setStringArray(m_colListTrace);
			}
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
		
	}
	/**
	 * Returns null, after recording the exception, if the project cannot supply the geometry
	 * database.
	 */
	protected IDatabaseConnection database(){
		try{
			return  RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			return null;
		}
		
	}
	/**
	 * Pulls the widget state of every visible row into m_list. Export calls this so that an offset
	 * typed without pressing Enter is still used.
	 */
	protected void copyFromControls(){
		try{
			for (int n=0;n<m_list.size();n++){
				EntryWidgets w = m_widgetList.get(n);
				Entry e = m_list.get(n);
				e.Table = w.Table.getSelectedString();
				e.Column = w.Column.getSelectedString();
				try{
					e.Offset=Integer.parseInt(w.Offset.getText());
				}
				catch(Exception errr){
					// A non-integer keeps the old offset, as Enter in the field does.
				}
				
				e.Type = DataType.typeFromDescription(w.Type.getSelectedString());
			}
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	}
	/**
	 * Pushes each entry of m_list into the row with the same index, then updates row visibility.
	 */
	protected void copyToControls(){
		try{
			for (int n=0;n<m_list.size();n++){				
				EntryWidgets w = m_widgetList.get(n);
				
				w.Table.setPreferredSelected( m_list.get(n).Table );
				// The column list is refilled for the chosen table before the saved column is
				// selected, so the column is looked up among that table's columns.
				updateColumnList(w.Table, w.Column);
				w.Column.setPreferredSelected( m_list.get(n).Column );
				w.Type.setPreferredSelected( m_list.get(n).Type.Description );
				
				w.Offset.setText( Integer.toString(m_list.get(n).Offset ));
			}
			
			setVis();
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	}
	/**
	 * Overwrites the map file named in the text field.
	 */
	protected void save(){
		try{
			BufferedWriter writer = new BufferedWriter(new FileWriter( m_txtFileName.getText() ) );
			
			// The header line holds the entry count and the field count 4. Two default entries,
			// for example, give 2,4 followed by two lines of Shot,Easting,73 and the Int type
			// description.
			String s = String.format("%d,%d", m_list.size(),4);
			writer.write(s);
			writer.newLine();
			for (int n=0;n<m_list.size();n++){
				Entry e = m_list.get(n);
				s = String.format("%s,%s,%d,%s", e.Table,e.Column,e.Offset,e.Type.Description);
				writer.write(s);
				writer.newLine();
			}
			writer.close();
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
	}
	/**
	 * If the map file is missing, the list is left empty and an empty map file is written. If
	 * parsing fails, the entries read so far are shown and the file is left as it is.
	 */
	protected void read(){
		try{
			m_list.clear();
			if (Tools_FileSystem.exists_file(m_txtFileName.getText())==false){
				copyToControls();
				save();
				return;
			}
			
			BufferedReader reader = new BufferedReader(new FileReader( m_txtFileName.getText() ) );
			// The first header field is the number of entry lines to read. The second field must
			// parse as an integer, but its value is not kept.
			String line = reader.readLine();
			ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
			int numRows = Integer.parseInt(tokens.get(0));
			Integer.parseInt(tokens.get(1));
			// Each line holds Table,Column,Offset,Type description. A line with too few fields or
			// a non-integer offset throws, and the catch below then shows the entries read so far.
			for (int n=0;n<numRows;n++){
				line = reader.readLine();
				tokens = Tools_Strings.tokenizer_improved(line, ',');
				Entry e = new Entry();
				e.Table=tokens.get(0);
				e.Column=tokens.get(1);
				e.Offset=Integer.parseInt(tokens.get(2));
				e.Type=DataType.typeFromDescription(tokens.get(3));
				m_list.add(e);
			}
			reader.close();
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			copyToControls();
			return;
		}

		// After a clean read, the controls are refreshed and the file is rewritten in the format
		// that save produces.
		try{
			copyToControls();
			save();
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	
}
	/**
	 * The output directory must exist. It is stored as SegyExportPath before the scan, so the next
	 * dialog starts there.
	 */
	protected void export(){
		try{
			String dir = m_outputDir.getText();
			if (Tools_FileSystem.exists_path(dir)==false){
				 JOptionPane.showMessageDialog(null, "Output directory not valid", "", JOptionPane.ERROR_MESSAGE);
				 return;
			}
			SharedApplicationData.singleton().getParameterTree().string_put("SegyExportPath", dir);
			SharedApplicationData.singleton().saveParameterTree();
			
			// The scanner receives m_list, and this dialog as its monitor, so scan progress
			// arrives in setPercentDone.
			TraceTable_Scanner_SegyHeaderExport scanner = new TraceTable_Scanner_SegyHeaderExport(dir, m_list);
			scanner.scan(m_project.traceTableWrapper().traceTable(), this);
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Finds the row whose combo sent the event and updates the entry at the same index. A table
	 * change refills that row's column list and stores the column now selected, since the previous
	 * column belongs to another table. The map file is saved after every event.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data) {
		try{
			for (int n=0;n<m_widgetList.size();n++){
				EntryWidgets w = m_widgetList.get(n);
				if (sender==w.Table){
					updateColumnList(w.Table, w.Column);
					m_list.get(n).Table = w.Table.getSelectedString();
					m_list.get(n).Column = w.Column.getSelectedString();
				}
				if (sender==w.Column){
					m_list.get(n).Column = w.Column.getSelectedString();
				}
				if (sender==w.Type){
					m_list.get(n).Type = DataType.typeFromDescription(w.Type.getSelectedString());
				}
			}
			save();

		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
		
	}
	/**
	 * Checks each control in turn. Save as and Open do not return, so they run on through the
	 * later checks, which match nothing for their sources.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try{
			if (e.getSource()==m_btnSave){
				save();
				return;
			}
			if (e.getSource()==m_btnSaveAs){
				String file = Tools_Chooser.getSaveFileName("txt");
				if (file==null) return;
				// The file name is set in the text field before save runs, because save reads the
				// path from that field; Open below does the same for read.
				m_txtFileName.setText(file);
				save();
				SharedApplicationData.singleton().getParameterTree().string_put("SegyExportMap", file);
				SharedApplicationData.singleton().saveParameterTree();
			}
			
			if (e.getSource()==m_btnOpen){
				String file = Tools_Chooser.getFileName();
				if (file==null) return;
				m_txtFileName.setText(file);
				read();
				SharedApplicationData.singleton().getParameterTree().string_put("SegyExportMap", file);
				SharedApplicationData.singleton().saveParameterTree();
				
			}
					
			for (int n=0;n<m_widgetList.size();n++){
				EntryWidgets w = m_widgetList.get(n);
				// Removing entry n shifts the later entries up one index. copyToControls then
				// refills the rows and hides the last one, so rows and entries line up again.
				if (e.getSource()==w.Remove){
					m_list.remove(n);
					save();
					copyToControls();
					
				}
					
				
			}
			for (int n=0;n<m_widgetList.size();n++){
				EntryWidgets w = m_widgetList.get(n);
				if (e.getSource()==w.Offset){
					// Pressing Enter in an offset field stores the value at once. A non-integer
					// throws here, the outer catch records it, and the old offset stays.
					m_list.get(n).Offset=Integer.parseInt(w.Offset.getText());
					save();
					return;
				}
			}
			
			
			
			if (e.getSource()==m_btnAdd){
				m_list.add(new SegyHeaderExportDialog.Entry());
				save();
				copyToControls();
				return;
			}
			// Copies all controls into m_list and saves before scanning, then closes the dialog.
			if (e.getSource()==m_btnExport){
				copyFromControls();
				save();
				export();
				dispose();
				return;
			}
			// Only closes the dialog. Edits already saved by the handlers stay in the map file.
			if (e.getSource()==m_btnCancel){
				dispose();
				return;
			}
			return;
			
			
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
	}
}
