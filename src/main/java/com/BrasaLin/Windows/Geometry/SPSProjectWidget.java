/*
 * Builds the editor for one SPS geometry project as tabs: shot, receiver and relation import tabs,
 * then header QC, SEG-Y map and SEG-Y export tabs that all share the same GeometryProject_SPS.
 * Each import tab pairs ASCII column-definition widgets with a TableInfo holding a reload button,
 * a status label and a parsed table. populateTable rebuilds a TableInfo's table from the selected
 * ASCII lines, keeping only lines that start with that table's record prefix, and stores the
 * result in the project's TableHash. Tables are filled once at construction and again per tab
 * through its reload button, while file-selection changes are written back to the project.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Geometry.GeometryProject_SPS;
import com.BrasaLin.Windows.ASCII.AsciiColumnDefWidgets;
import com.BrasaLin.Windows.ASCII.AsciiImportData;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * SPSProjectWidget is a JTabbedPane that controls the import of SPS data and header loading of a segy file.
 *
 */
public class SPSProjectWidget extends JTabbedPane implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * Shared with the QC, map and export tabs, so tables placed in its TableHash here are the data
	 * those tabs can reach.
	 */
	protected GeometryProject_SPS m_project;
	protected AsciiColumnDefWidgets m_shotWidgets;
	protected AsciiColumnDefWidgets m_receiverWidgets;
	protected AsciiColumnDefWidgets m_relationWidgets;
	protected TableInfo m_shotTableInfo;
	protected TableInfo m_receiverTableInfo;
	protected TableInfo m_relationTableInfo;
	protected SPSHeaderCheckWidget m_headerWidget;
	protected SPSHeaderMapWidget m_mapWidget;
	protected SpsSegyOutputWidget m_exportWidget;

	/**
	 * Prefix and Key stay empty until createAllComponents fills them, and TableData is swapped for
	 * a fresh Table_Memory on each populateTable call, so a kept reference to an older TableData
	 * goes stale.
	 */
	protected class TableInfo
	{
		public boolean Valid = false;
		public String Prefix = "";
		public String Key = "";
		public ScrollTable TableWidget = new ScrollTable();
		public JButton ReloadButton = new JButton("Reload table");
		public JLabel StatusLabel = new JLabel("", SwingConstants.CENTER);
		public Table_Abstract TableData = new Table_Memory();
	}

	/**
	 * Constructor for SPSProjectWidget
	 * @param name project name
	 */
	public SPSProjectWidget(String name)
	{
		try
		{
			m_project = new GeometryProject_SPS(name);

			m_shotWidgets = new AsciiColumnDefWidgets(false, true, m_project.asciiImportData(GeometryProject_SPS.Shot));
			m_receiverWidgets = new AsciiColumnDefWidgets(false, true, m_project.asciiImportData(GeometryProject_SPS.Receiver));
			m_relationWidgets = new AsciiColumnDefWidgets(false, true, m_project.asciiImportData(GeometryProject_SPS.Relation));

			m_shotTableInfo = new TableInfo();
			m_receiverTableInfo = new TableInfo();
			m_relationTableInfo = new TableInfo();

			// The prefix letter filters the lines, so a receiver line such as "R 1001 ..." is
			// parsed only into the Receiver table and skipped by the shot and relation tables.
			addTab("Shot", createAllComponents(m_shotWidgets, m_shotTableInfo, "S", GeometryProject_SPS.Shot));
			addTab("Receiver", createAllComponents(m_receiverWidgets, m_receiverTableInfo, "R", GeometryProject_SPS.Receiver));
			addTab("Relation", createAllComponents(m_relationWidgets, m_relationTableInfo, "X", GeometryProject_SPS.Relation));

			m_headerWidget = new SPSHeaderCheckWidget(m_project);
			addTab("Header QC", m_headerWidget);

			m_mapWidget = new SPSHeaderMapWidget(m_project);
			addTab("SEG-Y map", m_mapWidget);

			m_exportWidget = new SpsSegyOutputWidget(m_project);
			addTab("SEG-Y export", m_exportWidget);

			// Must come after the three createAllComponents calls, because an empty Prefix would
			// match every line and an empty Key would file each table under the same hash entry.
			reloadAllTables();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Fill a table with ASCII data
	 * @param lines ASCII lines
	 * @param importData Definition of ASCII columns
	 * @param tableInfo Table widget info
	 */
	protected void populateTable(ArrayList<String> lines, AsciiImportData importData, TableInfo tableInfo)
	{
		try
		{
			//empty the table and create empty table data set
			tableInfo.TableWidget.table().setModel(new DefaultTableModel());
			// The new empty table is put into TableHash before any check, so a failed load
			// replaces the project's previous table for this key with an empty one.
			tableInfo.TableData = new Table_Memory();
			m_project.TableHash.put(tableInfo.Key, tableInfo.TableData);

			// Each early return below leaves the table view empty and the status red.
			if(lines.size() < 1)
			{
				tableInfo.StatusLabel.setText("You must select an ASCII file first");
				tableInfo.StatusLabel.setForeground(Color.red);
				return;
			}
			if(importData.getColumnCount() < 1)
			{
				tableInfo.StatusLabel.setText("You must define at least one column first");
				tableInfo.StatusLabel.setForeground(Color.red);
				return;
			}

			Table_Abstract importedTable = tableInfo.TableData;

			// When prepTable returns false, the load stops before any row is added, so the table
			// stays empty.
			if(!importData.prepTable(importedTable))
			{
				tableInfo.StatusLabel.setText("Column definitions not valid");
				tableInfo.StatusLabel.setForeground(Color.red);
				return;
			}

			//add only the lines that start with this table's record prefix
			for(int row = 0; row < lines.size(); row++)
			{
				String s = lines.get(row);
				// Lines with another record letter, or with no letter such as header lines, are
				// skipped without any message.
				if(s.startsWith(tableInfo.Prefix))
					importData.addRow(importedTable, s, 0);
			}

			//check data for any problems and report results
			if(importedTable.row_count() < 1)
			{
				importedTable = null;
				tableInfo.StatusLabel.setText("No valid rows in ASCII file");
				tableInfo.StatusLabel.setForeground(Color.red);
				return;
			}

			// Reaching this point means at least one row was parsed; only then is the view given a
			// model wrapping TableData.
			tableInfo.StatusLabel.setText("Row count: " + importedTable.row_count());
			tableInfo.StatusLabel.setForeground(Color.blue);
			tableInfo.TableWidget.table().setModel(new Table_SimpleModel(tableInfo.TableData));
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Load ASCII data into tables
	 */
	protected void reloadAllTables()
	{
		try
		{
			//reset the tables
			populateTable(m_receiverWidgets.asciiFileWidget().lines(), m_receiverWidgets.asciiImportData(), m_receiverTableInfo);
			// The three loads run independently of each other; a failure in one only changes that
			// tab's status.
			populateTable(m_relationWidgets.asciiFileWidget().lines(), m_relationWidgets.asciiImportData(), m_relationTableInfo);
			populateTable(m_shotWidgets.asciiFileWidget().lines(), m_shotWidgets.asciiImportData(), m_shotTableInfo);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Matches the event source by identity against each tab's own reload button, so only
			// the tab whose button was pressed is reloaded.
			if(e.getSource() == m_receiverTableInfo.ReloadButton)
				populateTable(m_receiverWidgets.asciiFileWidget().lines(), m_receiverWidgets.asciiImportData(), m_receiverTableInfo);
			else if(e.getSource() == m_relationTableInfo.ReloadButton)
				populateTable(m_relationWidgets.asciiFileWidget().lines(), m_relationWidgets.asciiImportData(), m_relationTableInfo);
			else if(e.getSource() == m_shotTableInfo.ReloadButton)
				populateTable(m_shotWidgets.asciiFileWidget().lines(), m_shotWidgets.asciiImportData(), m_shotTableInfo);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Registers this widget with both the column-definition data and the file-selection widget,
	 * loads the project's saved file names into the definition widgets, and places those widgets
	 * above the reload row and table. On an exception it returns null, and the constructor then
	 * passes that null to addTab.
	 */
	protected JComponent createAllComponents(AsciiColumnDefWidgets asciiWidgets, TableInfo tableWidgets, String prefix, String key)
	{
		try
		{
			asciiWidgets.asciiImportData().listener().addListener(this);
			asciiWidgets.asciiFileSelectionWidget().getListenerController().addListener(this);
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			// The key selects which saved column-definition and ASCII file names belong to this
			// tab.
			asciiWidgets.setColumnDefFileName(m_project.columnDefinitionFileName(key));
			asciiWidgets.setAsciiFileName(m_project.asciiFileName(key));
			asciiWidgets.setFileControlsVisible(false);
			asciiWidgets.hideAllFileWidgets(true);

			splitter.setLeftComponent(asciiWidgets.leftWidget());
			splitter.setRightComponent(asciiWidgets.rightWidget());

			tableWidgets.Prefix = prefix;
			tableWidgets.Key = key;

			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget top = main.createHorizontal(0, null, 0);
			top.addComponent(tableWidgets.ReloadButton, 0);
			top.addComponent(tableWidgets.StatusLabel, 10);

			tableWidgets.ReloadButton.addActionListener(this);
			main.addComponent(tableWidgets.TableWidget, 10);

			JSplitPane mainSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			mainSplitter.setTopComponent(splitter);
			mainSplitter.setBottomComponent(main);
			return mainSplitter;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		return null;
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			// Only file-selection widgets are matched; notices from the column-definition data
			// match no branch and change nothing here.
			if(sender == m_shotWidgets.asciiFileSelectionWidget())
				m_project.setAsciiFileName(GeometryProject_SPS.Shot, m_shotWidgets.asciiFileSelectionWidget().getText());
			else if(sender == m_receiverWidgets.asciiFileSelectionWidget())
				m_project.setAsciiFileName(GeometryProject_SPS.Receiver, m_receiverWidgets.asciiFileSelectionWidget().getText());
			else if(sender == m_relationWidgets.asciiFileSelectionWidget())
				m_project.setAsciiFileName(GeometryProject_SPS.Relation, m_relationWidgets.asciiFileSelectionWidget().getText());
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
}
