/*
 * Provides a tab for importing a delimited or fixed-layout ASCII file into a new database table.
 * An AsciiColumnDefWidgets helper supplies the file view, the column definitions and the parsing.
 * This class adds an import tab that parses the file into an in-memory table, previews it and
 * writes it to the import database. setWidgetNumber loads the definition file name and first row
 * from a per-widget XML options file. Every notification from the helper writes both back through
 * saveAll, so setWidgetNumber must run first to set m_paramFileName.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.INumberedWidget;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class AsciiImportWidget  extends JSplitPane 
	implements INumberedWidget, GenericObjectListener.Listener, ActionListener, ISaveableFrame
{

	@Override public String TAB_NAME() {
		return "com.BrasaLin.Windows.ASCII.AsciiImportWidget";
	}
	@Override public String TAB_LABEL() {
		return "ASCII";
	}
	@Override public String TAB_DESCRIPTION() {
		return "ASCII import";
	}
	/**
	 * Returning false allows several copies of this tab; each copy gets its own options file
	 * because setWidgetNumber builds that file name from the number.
	 */
	@Override public boolean TAB_UNIQUE() {
		return false;
	}


	public AsciiImportWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			// The helper must exist before createLeft and createRight run, because both return its
			// panels; this widget listens to it so that any change saves the options.
			m_asciiColumnDefWidgets = new AsciiColumnDefWidgets(/*file*/true, /*columns*/true, null);
			m_asciiColumnDefWidgets.listener().addListener(this);
			
			setLeftComponent(createLeft());
			setRightComponent(createRight());
			// Shrinks every font in the finished component tree by two points.
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			m_asciiColumnDefWidgets.listener().addListener(this);
		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected int m_widgetNumber = 1;
	public int getWidgetNumber() {
		return m_widgetNumber;
	}
	public void setWidgetNumber(int number) {
		m_widgetNumber = number;
		
		try {
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			// For widget number 2 the root ends in "/ASCII2", so the options file becomes
			// ".../ASCII2Options.xml".
			String root = p.guiOptionsPath() + "/ASCII" + Integer.toString(m_widgetNumber);
			m_paramFileName = root + "Options.xml";
			m_parameters.read(m_paramFileName);
			
			// FileName holds the column-definition file; the definitions are loaded from it, and
			// an empty name is passed through when none was saved.
			String fileName = m_parameters.string_get("FileName", "");
        	m_asciiColumnDefWidgets.setColumnDefFileName(fileName);
        	m_asciiColumnDefWidgets.asciiImportData().read(fileName);
        	
        	// FirstRow is 1-based and defaults to 1, meaning no lines are skipped.
        	int row = m_parameters.int_get("FirstRow", 1);
        	m_asciiColumnDefWidgets.setFirstValidLine(row);
		}catch(Exception ex) { ExceptionMonitor.add(ex); }	
	}
	
	// left
	protected JComponent createLeft()
	{
		try {
			return m_asciiColumnDefWidgets.leftWidget();
		}catch(Exception ex) { ExceptionMonitor.add(ex); return null; }		
	}

	protected AsciiColumnDefWidgets m_asciiColumnDefWidgets;
	
	// right
	protected JTabbedPane m_rightTabs = new JTabbedPane();

	protected JComponent createRight()
	{
		try {

			// The first tab is the helper's file and column view; the second is the import preview
			// built below.
			m_rightTabs.addTab("ASCII file selection", m_asciiColumnDefWidgets.rightWidget());
			m_rightTabs.addTab("Import options", createImportWidget());
			
			return m_rightTabs;
		}catch(Exception ex) { ExceptionMonitor.add(ex); return null; }
	}

	
	/* -------------------------------------------------------------
	 * 
	 *  import 
	 * 
	 * ------------------------------------------------------------- */
	
	protected Table_Abstract m_importedTable = null;
	protected JTable m_tableImported = new JTable();
	protected JButton m_btnCreateImportTable;
	protected JLabel m_lblImportStatus = new JLabel("", SwingConstants.CENTER);
	protected JButton m_btnExportToDatabase;
	protected JTextField m_txtDatabaseTableName = new JTextField("TableName");
	
	/**
	 * Builds the import tab: a create button with a status label, the preview table, and a save
	 * row with the database table name field.
	 */
	protected JComponent createImportWidget()
	{
		try
		{
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);
			LinearLayoutWidget sub = main.createHorizontal(3, null, 0);
			
			m_btnCreateImportTable = sub.createButton("Create table using current ASCII file", this, 0);
			sub.addComponent(m_lblImportStatus, 10);
			
			main.addComponent(new JScrollPane(m_tableImported), 10);
			m_tableImported.setGridColor(Color.LIGHT_GRAY);
			m_tableImported.setShowGrid(true);

			
			sub = main.createHorizontal(3, null, 0);
			m_btnExportToDatabase = sub.createButton("Save table in database", this, 0);
			sub.addComponent(new JLabel("Database table name:"), 0);
			sub.addComponent(m_txtDatabaseTableName, 1);
			sub.addStretch(8);
			
			// Must come after both buttons are created, because clearImportedTable disables the
			// save button.
			clearImportedTable();
			return main;

		}catch(Exception ex) { ExceptionMonitor.add(ex); return null; }
	}


	/**
	 * Rebuilds the preview from the lines currently loaded in the file view. Each failure path
	 * leaves the table null, shows a red status and keeps the save button disabled, since the
	 * method begins by clearing.
	 */
	protected void createImportedTable()
	{
		try {
			clearImportedTable();
			if(m_asciiColumnDefWidgets.asciiFileWidget().lines().size() < 1) {
				m_lblImportStatus.setText("You must select an ASCII file first");
				m_lblImportStatus.setForeground(Color.red);
				return;
			}
			ArrayList<String> lines = m_asciiColumnDefWidgets.asciiFileWidget().lines();
			
			if(m_asciiColumnDefWidgets.asciiImportData().columns().size() < 1) {
				m_lblImportStatus.setText("You must define at least one column first");
				m_lblImportStatus.setForeground(Color.red);
				return;				
			}

			m_importedTable = new Table_Memory();
			// prepTable is expected to add the defined columns to the empty table; a false result
			// rejects the definitions before any line is parsed.
			if(!m_asciiColumnDefWidgets.asciiImportData().prepTable(m_importedTable)) {
				m_importedTable = null;
				m_lblImportStatus.setText("Column definitions not valid");
				m_lblImportStatus.setForeground(Color.red);
				return;
			}
			
			int firstRow = m_asciiColumnDefWidgets.firstValidLine() - 1;
			firstRow = Math.max(firstRow, 0);
			for(int row = firstRow; row < lines.size(); row++) {
				String s = lines.get(row);
				// Empty lines are skipped without being passed to addRow.
				if(s.isEmpty()) continue;
				m_asciiColumnDefWidgets.asciiImportData().addRow(m_importedTable, s);
			}
			// A zero row count nulls the table, so exportTable cannot write an empty table.
			if(m_importedTable.row_count() < 1) {
				m_importedTable = null;
				m_lblImportStatus.setText("No valid rows in ASCII file");
				m_lblImportStatus.setForeground(Color.red);
				return;							
			}
			
			m_lblImportStatus.setText("Row count: " + m_importedTable.row_count() + 
				" === NOTE, this table is NOT automatically saved in the database!");
			m_lblImportStatus.setForeground(Color.blue);
			m_tableImported.setModel(new Table_SimpleModel(m_importedTable));
			m_btnExportToDatabase.setEnabled(true);
	
		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Writes the previewed table to the import database under the name typed by the user. The
	 * original ASCII file is not touched; the table is rebuilt from it afterwards.
	 */
	protected void exportTable()
	{
		try {
			if(m_importedTable == null) {
				clearImportedTable();
				return;
			}
			
			// clean up table name
			String tableName = m_txtDatabaseTableName.getText();
			// The cleaned name is written back to the field so the user sees the name that will
			// actually be used; fewer than two remaining characters is refused.
			tableName = Tools_Strings.removeSpace(tableName);
			tableName = Tools_Strings.removeCrap(tableName);
			tableName = Tools_Strings.removeMostSpecialChars(tableName);
			m_txtDatabaseTableName.setText(tableName);
			if(tableName.length() < 2) {
				JOptionPane.showMessageDialog(null, "Table name too short", "Invalid table name", JOptionPane.OK_OPTION);
				return;
			}
			
			IDatabaseConnection db = RefractionStaticsProject.singleton().importDatabase();
			// An existing table is never overwritten or appended to.
			if(db.tableExists(tableName)) {
				JOptionPane.showMessageDialog(null, "Table already exists", "Table already exists", JOptionPane.OK_OPTION);
				return;
			}
			m_importedTable.setName(tableName);
			
			// Adds an integer key column named after the table plus "ID", numbered from 1000: rows
			// 0, 1, 2 get 1000, 1001, 1002.
			int index = m_importedTable.column_append(tableName + "ID", DataType.Int);
			for(int r = 0; r < m_importedTable.row_count(); r++)
				m_importedTable.putInt(r, index, 1000 + r);
			
			db.createDatabaseTable(m_importedTable);
			// Creates the table from the in-memory column layout, then appends its rows starting
			// at row 0.
			db.appendTable(m_importedTable, 0);

			// Reparsing discards the in-memory table that now carries the extra ID column, so a
			// second save with another name starts from the plain columns again.
			createImportedTable();
			
		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Resets the import tab to an empty preview with no status text and the save button disabled.
	 */
	protected void clearImportedTable()
	{
		try {
			m_lblImportStatus.setText(" ");
			m_tableImported.setModel(new DefaultTableModel());
			m_importedTable = null;
			m_btnExportToDatabase.setEnabled(false);
		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	

	/* -------------------------------------------------------------
	 * 
	 *  actions
	 * 
	 * ------------------------------------------------------------- */
	
	protected ParameterTree m_parameters = new ParameterTree();
	protected String m_paramFileName;
	protected ParameterTreeWidgetManager m_paramManager = new ParameterTreeWidgetManager();
	
	/**
	 * Writes the current column definitions to the definition file and repaints the file view;
	 * nothing happens while no definition file name is set.
	 */
	protected void save()
	{
		try {
			String fileName = m_asciiColumnDefWidgets.columnDefFileName();
			if(fileName.isEmpty()) return;
			
			m_asciiColumnDefWidgets.asciiImportData().save(fileName);
			m_asciiColumnDefWidgets.asciiFileWidget().forceImagePaint();
		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	@Override public void actionPerformed(ActionEvent e)
	{
		try {
			// The save button exports the table; the create button rebuilds the preview; other
			// sources are ignored.
			if(e.getSource() == m_btnExportToDatabase) {
				exportTable();
				return;
			}
			
			if(e.getSource() != m_btnCreateImportTable) return;
			
			createImportedTable();

		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void handleColumnsSelected(AsciiFileWidget sender, int col1, int col2) {
	}

	protected boolean m_ignorePaintEvent = false;
	protected double m_alpha = .001;

    /**
     * Stores the two values that setWidgetNumber reads back, the definition file name and the
     * 1-based first row.
     */
    protected void saveAll() 
	{
		try {
			m_parameters.string_put("FileName", m_asciiColumnDefWidgets.columnDefFileName());
			m_parameters.int_put("FirstRow", m_asciiColumnDefWidgets.firstValidLine());

			m_parameters.save(m_paramFileName);
		}catch(Exception ex) { ExceptionMonitor.add(ex); }		
	}
	/**
	 * Any notification from the column-definition helper, whatever its data, saves the options
	 * file.
	 */
	public void handleGenericObjectListener(Object sender, Object data) {
		try {
			if(sender != m_asciiColumnDefWidgets) return;
			
			saveAll();
			
		}catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	
}
