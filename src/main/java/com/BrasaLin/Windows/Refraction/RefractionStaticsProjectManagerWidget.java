/*
 * Lists the refraction statics projects found as subdirectories of the statics project folder. The
 * constructor defines fourteen text columns in an in-memory table, wraps it in a model shown by
 * the scroll table, sets minimum column widths and loads the rows. reloadTable rebuilds every row
 * from each project's ProjectDescription.xml and puts placeholder text in place of missing keys.
 * The selection queries map selected table rows back to names in the Name column.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/** Widget listing Refraction Statics Projects
 */
public class RefractionStaticsProjectManagerWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{	 
	/**
	 * Its JTable shows m_tableModel, and selected row indices are used directly as rows of
	 * m_projectTable.
	 */
	protected ScrollTable m_scrollTable;
	
	/** Strings of actions
	 */
	protected String m_addAram = "Based on Aram project file";
	protected String m_addGli = "Based on GLI files";
	protected String m_addSegyWiz = "Based on SEG-Y files";
	protected String m_addGroups = "Based on existing projects";
	
	/** Table of projects
	 */
	protected Table_Abstract m_projectTable = new Table_Memory();
	/**
	 * Adapter between m_projectTable and the JTable; it must be told of changes through
	 * fireTableDataChanged.
	 */
	protected Table_SimpleModel m_tableModel;
	/**
	 * Column indices returned by column_append follow append order, not declaration order: Name is
	 * 0, Origin 1, Compressed 2, and so on up to Max offset at 13.
	 */
	protected int m_indexName;
	protected int m_indexOrigin;
	protected int m_indexTraceCount;
	protected int m_indexDate;
	protected int m_indexDateLast;
	protected int m_indexVersion;
	protected int m_indexDim;
	protected int m_indexUnits;
	protected int m_indexShotCount;
	protected int m_indexReceiverCount;
	protected int m_indexArea;
	protected int m_indexMinOffset;
	protected int m_indexMaxOffset;
	protected int m_indexCompressed;

	public RefractionStaticsProjectManagerWidget()
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		try
		{
			m_scrollTable = new ScrollTable();
			addComponent(m_scrollTable, 10);
			
			m_projectTable.setName("Projects");
			m_indexName = m_projectTable.column_append("Name", DataType.Text);
			m_indexOrigin = m_projectTable.column_append("Origin", DataType.Text);
			m_indexCompressed = m_projectTable.column_append("Compressed", DataType.Text);
			m_indexDate = m_projectTable.column_append("Date", DataType.Text);
			m_indexDateLast = m_projectTable.column_append("Date last opened", DataType.Text);
			m_indexVersion = m_projectTable.column_append("Version created in", DataType.Text);
			m_indexDim = m_projectTable.column_append("Dimension", DataType.Text);
			m_indexUnits = m_projectTable.column_append("Units", DataType.Text);
			m_indexShotCount = m_projectTable.column_append("Shot count", DataType.Text);
			m_indexReceiverCount = m_projectTable.column_append("Receiver count", DataType.Text);
			m_indexTraceCount = m_projectTable.column_append("Trace count", DataType.Text);	
			m_indexArea = m_projectTable.column_append("Survey area", DataType.Text);
			m_indexMinOffset = m_projectTable.column_append("Min offset", DataType.Text);
			m_indexMaxOffset = m_projectTable.column_append("Max offset", DataType.Text);

			// The model is set after all columns exist, and the column model lookups below rely on
			// the JTable having built one column per table column in the same order.
			m_tableModel = new Table_SimpleModel(m_projectTable);
			m_scrollTable.table().setModel(m_tableModel);	
			// Origin is the only column left without a minimum width.
			m_scrollTable.table().getColumnModel().getColumn(m_indexName).setMinWidth(130);
			m_scrollTable.table().getColumnModel().getColumn(m_indexCompressed).setMinWidth(100);
			m_scrollTable.table().getColumnModel().getColumn(m_indexDate).setMinWidth(210);
			m_scrollTable.table().getColumnModel().getColumn(m_indexDateLast).setMinWidth(210);
			m_scrollTable.table().getColumnModel().getColumn(m_indexVersion).setMinWidth(100);
			m_scrollTable.table().getColumnModel().getColumn(m_indexDim).setMinWidth(80);	
			m_scrollTable.table().getColumnModel().getColumn(m_indexUnits).setMinWidth(80);
			m_scrollTable.table().getColumnModel().getColumn(m_indexShotCount).setMinWidth(100);
			m_scrollTable.table().getColumnModel().getColumn(m_indexReceiverCount).setMinWidth(100);
			m_scrollTable.table().getColumnModel().getColumn(m_indexTraceCount).setMinWidth(100);
			m_scrollTable.table().getColumnModel().getColumn(m_indexArea).setMinWidth(100);
			m_scrollTable.table().getColumnModel().getColumn(m_indexMinOffset).setMinWidth(90);
			m_scrollTable.table().getColumnModel().getColumn(m_indexMaxOffset).setMinWidth(90);
			
			// The rows are loaded only after the model is attached, so the final change
			// notification reaches the view.
			reloadTable();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/** Reload the table of projects
	 */
	protected void reloadTable()
	{
		try
		{
			// All rows are cleared first, so each reload reflects the folder as it is now,
			// including deleted projects.
			m_projectTable.row_clear(true);	
			String parentPath = SharedApplicationData.staticsProjectPath();
			ArrayList<String> subdirs = Tools_FileSystem.subdirectories(parentPath, false);
			String subdir;
			String subdirName, fullProjectPath;
			String descFileName;
			for (String subdirLoop : subdirs)
			{
				subdir = subdirLoop;
				fullProjectPath = parentPath + "/" + subdir;
				// A listed entry that no longer exists when checked is skipped and gets no row.
				if (Tools_FileSystem.exists_path(fullProjectPath))
				{
					// The ".xtref" suffix is stripped for display: "line_1.xtref" has 12
					// characters, and removing the last 6 gives "line_1"; entries without the
					// suffix are shown unchanged.
					if (subdir.endsWith(".xtref"))
					{
						int endChar = subdir.length() - ".xtref".length();
						subdirName = subdir.substring(0, endChar);
					}
					else
						subdirName = subdir;
					descFileName = fullProjectPath + "/ProjectDescription.xml";
					
					ParameterTree pt = new ParameterTree();
					// read catches and logs an unreadable description and leaves the tree empty, as
					// for a missing one, so that project is listed with the placeholders below.
					pt.read(descFileName);
					
					int row = m_projectTable.row_increment();
					m_projectTable.putString(row, m_indexName, subdirName);	
					// Missing keys show "Error" for core fields, "Unknown" for the last-opened
					// date and creating version, and "Rebin req." for the area and offsets.
					m_projectTable.putString(row, m_indexCompressed, pt.string_get("HasCompressed", "Error"));
					m_projectTable.putString(row, m_indexDate, pt.string_get("DateCreated", "Error"));
					m_projectTable.putString(row, m_indexDateLast, pt.string_get("DateLastOpened", "Unknown"));
					m_projectTable.putString(row, m_indexVersion, pt.string_get("VersionCreated", "Unknown"));
					m_projectTable.putString(row, m_indexDim, pt.string_get("Dimension", "Error"));
					m_projectTable.putString(row, m_indexUnits, pt.string_get("Units", "Error"));
					m_projectTable.putString(row, m_indexShotCount, pt.string_get("ShotCount", "Error"));
					m_projectTable.putString(row, m_indexReceiverCount, pt.string_get("ReceiverCount", "Error"));
					m_projectTable.putString(row, m_indexOrigin, pt.string_get("Origin", "Error"));
					m_projectTable.putString(row, m_indexTraceCount, pt.string_get("TraceCount", "Error"));
					m_projectTable.putString(row, m_indexArea, pt.string_get("SurveyArea", "Rebin req."));
					m_projectTable.putString(row, m_indexMinOffset, pt.string_get("MinOffset", "Rebin req."));
					m_projectTable.putString(row, m_indexMaxOffset, pt.string_get("MaxOffset", "Rebin req."));
				}
			}
			// One notification after the loop refreshes the view once for all rows.
			m_tableModel.fireTableDataChanged();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}		
	}
	
	/** Returns true if a project is selected
	 */
	public boolean isProjectSelected()
	{
		try
		{
			int row = m_scrollTable.table().getSelectedRow();
			// getSelectedRow returns -1 when nothing is selected, and the upper bound rejects a
			// selection index past the last table row.
			if (row < 0 || row >= m_projectTable.row_count())
				return false;
			else
				return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	/** Returns all selected project names
	 */
	public ArrayList<String> getProjectNames()
	{
		try
		{
			ArrayList<String> list = new ArrayList<String>();
			// Each selected row index is read from the Name column; the list is empty when nothing
			// is selected and also on an exception.
			int[] rows = m_scrollTable.table().getSelectedRows();
			if (rows != null)
			{
				String s;
				for (int n = 0; n < rows.length; n++)
				{
					s = m_projectTable.getString(rows[n], m_indexName);
					list.add(s);
					// Each name is also printed to standard output.
					System.out.println("getProjectNames " + s);
				}
			}
			
			return list;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return new ArrayList<String>();
		}
	}
	
	/** Returns the selected project name
	 */
	public String getProjectName()
	{
		try
		{
			if (!isProjectSelected())
				return "";
			else
			{
				// getSelectedRow gives the first selected row, so only that one is used when
				// several are selected.
				int row = m_scrollTable.table().getSelectedRow();
				String s = m_projectTable.getString(row, m_indexName);
				return s;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return "";
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
	}

	/** GenericObjectListener
	 */
	public void handleGenericObjectListener(Object sender, Object data)
	{
	}
	
}
