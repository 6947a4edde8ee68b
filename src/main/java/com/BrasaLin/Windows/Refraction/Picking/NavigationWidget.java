/*
 * Builds a navigation panel that queries the shot or receiver table in the project's geometry
 * database and keeps each surviving row's ID and two sort values in an in-memory table shown in a
 * JTable. apply builds the SQL from the sort combos, the three column filters and the DESCEND box,
 * drops rows failing the project polygon test, rebuilds m_selectedTable and notifies m_listener.
 * goToNext, goToPrevious, setSelected and selected read or move m_selectedRow and m_selectedID
 * over that table. m_ignoreTableSelection stops selection changes made by code from being handled
 * as user clicks in valueChanged. Messenger messages either reload the column lists or rerun
 * apply.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to its own buttons, to row selection in m_table and to project-wide Messenger messages;
 * the ItemListener method is empty.
 */
public class NavigationWidget extends LinearLayoutWidget implements ActionListener, ItemListener, ListSelectionListener, Messenger.Listener
{
//###################################################################
//# Variables
//###################################################################

	protected String                                      m_tableName;
	/**
	 * actionPerformed compares event sources against these two fields by identity.
	 */
	protected JButton									  m_reloadButton;
	protected JButton									  m_applyButton;
	
	/**
	 * The primary and secondary sort columns drive the ORDER BY clause, and they are also the two
	 * value columns copied into m_selectedTable next to the ID.
	 */
	protected ComboStringListWrapper      				  m_priSortCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper        			  m_secSortCombo = new ComboStringListWrapper();
	/**
	 * When checked, both sort columns are ordered DESC.
	 */
	protected JCheckBox                    				  m_chkDesc = new JCheckBox("DESCEND");

	/**
	 * One filter row: when FilterCheck is on, apply adds a range condition on the column picked in
	 * FilterCombo, bounded by the min and max fields.
	 */
	protected class FilterWrapper
	{
		public JCheckBox                                  FilterCheck = new JCheckBox("On");
		public ComboStringListWrapper                     FilterCombo = new ComboStringListWrapper();
		public JTextField                                 MinFilterText = new JTextField("0");
		public JTextField                                 MaxFilterText = new JTextField("100");
	}
	/**
	 * The constructor fills this list with three wrappers, and loadColumns refreshes each
	 * wrapper's combo.
	 */
	protected ArrayList<FilterWrapper>    				  FilterList = new ArrayList<FilterWrapper>();

	/**
	 * Step size for the goToNext() and goToPrevious() overloads that take no argument.
	 */
	protected JTextField  								  m_skipText = new JTextField("1");

	/**
	 * These share a ButtonGroup, so exactly one is selected; Inside and Outside take effect only
	 * when the project polygon reports valid.
	 */
	protected JRadioButton                                m_polyOffRad = new JRadioButton("Not used");
	protected JRadioButton                                m_polyInRad = new JRadioButton("Inside");
	protected JRadioButton                                m_polyOutRad = new JRadioButton("Outside");

	protected JTable    			                      m_table = new JTable();
	/**
	 * Raised while code changes the JTable selection so valueChanged skips those events. It starts
	 * true, so no click is handled until apply or setSelected lowers it.
	 */
	protected boolean                                     m_ignoreTableSelection = true;
	/**
	 * Result of the last apply: the ID column (index in m_columnIndexID) plus primary and
	 * secondary sort values, in SQL ORDER BY order.
	 */
	protected Table_Abstract                              m_selectedTable = new Table_Memory();
	/**
	 * Current row in m_selectedTable and the ID read from it; -9999 is used when no ID could be
	 * read.
	 */
	protected int                                         m_selectedRow = 0;
	protected int                                         m_selectedID = 0;
	protected int										  m_columnIndexID;
	/**
	 * True when m_selectedID was found in m_selectedTable; setSelected clears it when the ID is
	 * absent.
	 */
	protected boolean                                     m_selectedInTable = false;
	/**
	 * Broadcast with this widget as sender after a user click and at the end of apply. The goTo
	 * methods and setSelected only return or store the ID.
	 */
	protected GenericObjectListener  					  m_listener = new GenericObjectListener();
	public GenericObjectListener listener() {return m_listener;}
	
//###################################################################
//# Constructor
//###################################################################
	
	public NavigationWidget(String tableName)
	{
		super(LinearLayoutWidget.Direction.Vertical,0,null);

		try
		{
			// Any name other than Receiver, ignoring case, selects Shot. m_tableName is used as
			// the SQL table name and to form the ID column name, such as ShotID.
			if(tableName.equalsIgnoreCase("Receiver") == true)
				m_tableName = "Receiver"; else m_tableName = "Shot";
			
			LinearLayoutWidget sub = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
			m_reloadButton = sub.createButton("Reload columns",this,10);
			m_applyButton = sub.createButton("Apply options",this,10);
			
			sub = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,"Navigation order",0);
			sub.addComponent(m_priSortCombo,10);
			sub.addComponent(m_secSortCombo,10);
			sub.addComponent(m_chkDesc,0);
			
			sub = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,"Skip interval",0);
			sub.addComponent(new JLabel("Skip interval:"),0);
			sub.addComponent(m_skipText,10);
			
			GridLayoutWidget grid = createGridLayoutWidget(0,"Column filtering options",0);
			grid.addComponent(new JLabel(" "),0,0,0,0);
			grid.addComponent(new JLabel("Column name:"),0,1,0,10);
			grid.addComponent(new JLabel("Min value:"),0,2,0,3);
			grid.addComponent(new JLabel("Max value:"),0,3,0,3);
			
			// Three filter rows go in grid rows 1 to 3, below the header labels in row 0.
			for(int n = 0; n < 3; n++)
			{
				FilterWrapper w = new FilterWrapper();
				grid.addComponent(w.FilterCheck,n+1,0,0,0);
				grid.addComponent(w.FilterCombo,n+1,1,0,10);
				grid.addComponent(w.MinFilterText,n+1,2,0,3);
				grid.addComponent(w.MaxFilterText,n+1,3,0,3);
				FilterList.add(w);
			}
			
			ButtonGroup group = new ButtonGroup();
			grid = createGridLayoutWidget(0,"Project polygon",0);
			grid.addComponent(m_polyOffRad,0,0,1,1);
			grid.addComponent(m_polyInRad,0,1,1,1);
			grid.addComponent(m_polyOutRad,0,2,1,1);
			group.add(m_polyOffRad);
			group.add(m_polyInRad);
			group.add(m_polyOutRad);
			// Polygon filtering starts off.
			m_polyOffRad.setSelected(true);
			
			m_table.setGridColor(Color.lightGray);
			m_table.setShowGrid(true);
			addComponent(new JScrollPane(m_table),1);

			// With single selection, getSelectedRow in valueChanged identifies the one clicked
			// row.
			m_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	        m_table.getSelectionModel().addListSelectionListener(this);
	        
	        Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
	        
	        // These defaults are set before loadColumns fills the combos, asking for LineNumber
	        // then PointNumber as the starting sort order.
	        m_priSortCombo.setPreferredSelected("LineNumber");
	        m_secSortCombo.setPreferredSelected("PointNumber");
	        
	        //this is needed for first initialization
	        loadColumns();
	        // apply reads sort and filter column names from the combos, so it must follow
	        // loadColumns. apply(false) also selects the first row of the result.
	        apply(false);

	        // Registration comes after the first query, so messages only arrive once
	        // m_selectedTable exists.
	        Messenger.singleton().addListener(this);
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}		
	}

//###################################################################
//# 
//###################################################################

	//reload the column lists when columns change, and redo the selection when
	//traces are killed or the project polygon changes
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		try
		{
			// Column changes only refresh the combo lists; the table is not requeried until Apply
			// is pressed.
			if(message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged)
			{
				loadColumns();
				return;
			}

			// For a kill in this widget's table, apply(true) reruns the query and moves on.
			// Example: IDs 4,7,9 with row 1 (ID 7) killed. apply steps to row 2 (ID 9), the new
			// result is 4,9, and setSelected(9) lands on row 1.
			if(m_tableName.equalsIgnoreCase("Receiver") == true && message == Messenger.Message.ReceiverKilled)
			{
				apply(true);
				return;
			}

			if(m_tableName.equalsIgnoreCase("Shot") == true && message == Messenger.Message.ShotKilled)
			{
				apply(true);
				return;
			}

			// A polygon edit matters only when Inside or Outside is chosen; apply(false) then
			// requeries and restarts at the first row.
			boolean usesPoly = m_polyInRad.isSelected() || m_polyOutRad.isSelected();
			if(usesPoly == true && message == Messenger.Message.ProjectPolygonModified)
			{
				apply(false); //just redo the selection criteria
			}
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
	}

	//called when user clicks on a row in the table!
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			// Skips intermediate drag events and events raised while code changes the selection.
			if(e.getValueIsAdjusting() == true || m_ignoreTableSelection == true) return;

			//case of no selection during sorting
			int row = m_table.getSelectedRow();
			// getSelectedRow gives -1 when nothing is selected; the upper check keeps the row
			// within m_selectedTable before reading its ID.
			if(row < 0) return;
			if(row >= m_selectedTable.row_count()) return;
			
			m_selectedInTable = true;
			m_selectedRow = row;
			m_selectedID = m_selectedTable.getInt(m_selectedRow,m_columnIndexID);
System.out.println("m_selectedID = " + m_selectedID);
			// No data is sent; listeners read the new ID through selected().
			m_listener.broadcast(this,null);
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
	}


	protected void apply(boolean goToNext)
	{
		try
		{
			//advance to the next row and remember its ID
			try
			{
				// Steps one row past the current one in the old table before it is replaced,
				// wrapping to 0 after the last row, so apply(true) can reselect the following
				// trace. An empty table leaves the position unchanged, and a failed read sets
				// -9999.
				if(m_selectedTable.row_count() >= 1)
				{
					m_selectedRow++; if(m_selectedRow >= m_selectedTable.row_count()) m_selectedRow = 0;
					if(m_selectedRow < 0) m_selectedRow = 0;
					m_selectedID = m_selectedTable.getInt(m_selectedRow,m_columnIndexID);
				}
			}
			catch(Exception err)
			{
				m_selectedID = -9999;
			}
			
			IDatabaseConnection db = RefractionStaticsProject.singleton().geometryDatabase();
			
			//get the column names and types
		    String priName = m_priSortCombo.getSelectedString();
		    String secName = m_secSortCombo.getSelectedString();
		    Table_Abstract tbl;
		    if(m_tableName.equalsIgnoreCase("Receiver") == true)
		    	tbl = RefractionStaticsProject.singleton().receiverTable();
		    else
		    	tbl = RefractionStaticsProject.singleton().shotTable();
		    // Column types come from the project's own shot or receiver table, not the query
		    // result. They decide later whether sort values are copied as int or double.
		    DataType priType = tbl.column_type(tbl.column_indexOfColumn(priName));
		    DataType secType = tbl.column_type(tbl.column_indexOfColumn(secName));
			
			//create the query
			String sql = String.format("SELECT * FROM %s ",m_tableName);
			// Killed rows are always excluded; each enabled filter appends an AND condition.
			String where = " WHERE KILLED = FALSE ";
			for(FilterWrapper w : FilterList)
			{
				if(w.FilterCheck.isSelected() == true)
				{
					String col = w.FilterCombo.getSelectedString();
					DataType ft = tbl.column_type(tbl.column_indexOfColumn(col));
					// Int and Short columns get inclusive integer bounds. Other types get strict
					// bounds formatted with Locale.ROOT, so the decimal separator is a dot.
					// Example: min 10, max 20 on column Elevation gives AND Elevation > 10.000000
					// AND Elevation < 20.000000.
					if(ft == DataType.Int || ft == DataType.Short)
					{
						int min = Tools_Widget.extractInteger(w.MinFilterText,0,-100000000,100000000);
						int max = Tools_Widget.extractInteger(w.MaxFilterText,0,-100000000,100000000);
						where += String.format("AND %s >= %d AND %s <= %d ",col,min,col,max);
					}
					else
					{
						double min = Tools_Widget.extractDouble(w.MinFilterText,0.0,-1e20,1e20);
						double max = Tools_Widget.extractDouble(w.MaxFilterText,0.0,-1e20,1e20);
						where += String.format(Locale.ROOT, "AND %s > %f AND %s < %f ",col,min,col,max);
					}
				}
			}
			// With no filters and default sorting this yields SELECT * FROM Shot  WHERE KILLED =
			// FALSE ORDER BY LineNumber, PointNumber.
			sql += where; //add the where-clause
			if(m_chkDesc.isSelected() == true)
				sql += String.format("ORDER BY %s DESC, %s DESC ",m_priSortCombo.getSelectedString(),m_secSortCombo.getSelectedString()); 
			else
				sql += String.format("ORDER BY %s, %s ",m_priSortCombo.getSelectedString(),m_secSortCombo.getSelectedString());

			//create the full table
			Table_Abstract fullTable = db.extractTableDataUsingQuery(m_tableName,sql,Pecos.MaxQueryRowCount);
			
			//trim down the table to what the user has requested
			m_selectedTable = new Table_Memory();
			// A fresh table replaces the old one, so m_selectedRow refers to the old rows until it
			// is reset or setSelected runs below.
			m_selectedTable.setName(m_tableName);
			// Indices are looked up by name in the query result, since the SELECT * column order
			// need not match the new table.
			int fullIndexID = fullTable.column_indexOfColumn(m_tableName + "ID");
			int fullIndexPri = fullTable.column_indexOfColumn(m_priSortCombo.getSelectedString());
			int fullIndexSec = fullTable.column_indexOfColumn(m_secSortCombo.getSelectedString());
			int fullIndexX = fullTable.column_indexOfColumn("Easting");
			int fullIndexY = fullTable.column_indexOfColumn("Northing");

			// column_append returns the new column's index, which is kept for all later ID reads.
			m_columnIndexID = m_selectedTable.column_append(m_tableName + "ID",DataType.Int);
			int selIndexPri = m_selectedTable.column_append(priName,priType);
			int selIndexSec = m_selectedTable.column_append(secName,secType);
			
			Java2D_Polygon poly = RefractionStaticsProject.singleton().polygon();
			// An invalid polygon turns polygon filtering off even when Inside or Outside is
			// chosen.
			boolean forceInside = m_polyInRad.isSelected() && poly.valid();
			boolean forceOutside = m_polyOutRad.isSelected() && poly.valid();
			
			for(int r = 0; r < fullTable.row_count(); r++)
			{
				//project polygon testing
				double x = fullTable.getDouble(r,fullIndexX);
				double y = fullTable.getDouble(r,fullIndexY);
				boolean accept = true;
				// At most one of the two flags can be true because their radios share a
				// ButtonGroup.
				if(forceInside == true) accept = poly.contains(x,y);
				if(forceOutside == true) accept = !poly.contains(x,y);

				if(accept == true)
				{
					//if we are here, then the row did pass all filters
					int row = m_selectedTable.row_increment();

					int id = fullTable.getInt(r,fullIndexID);
					m_selectedTable.putInt(row,m_columnIndexID,id);

					// The value is copied with the accessor matching the column type found
					// earlier, so integer sort keys keep their integer type.
					if(priType == DataType.Int || priType == DataType.Short)
					{
						int v = fullTable.getInt(r,fullIndexPri);
						m_selectedTable.putInt(row,selIndexPri,v);
					}
					else
					{
						double v = fullTable.getDouble(r,fullIndexPri);
						m_selectedTable.putDouble(row,selIndexPri,v);
					}

					if(secType == DataType.Int || secType == DataType.Short)
					{
						int v = fullTable.getInt(r,fullIndexSec);
						m_selectedTable.putInt(row,selIndexSec,v);
					}
					else
					{
						double v = fullTable.getDouble(r,fullIndexSec);
						m_selectedTable.putDouble(row,selIndexSec,v);
					}
				}
			}

			//update the JTable
			m_ignoreTableSelection = true;
			// The flag is raised before setModel, so selection events caused by swapping the model
			// are ignored.
			m_table.setModel(new Table_SimpleModel(m_selectedTable));
			
			//reselect the remembered ID if possible, otherwise start at the first row
			if(goToNext == true && m_selectedID >= 1)
			{
				// A remembered ID of at least 1 is searched for in the new table. Otherwise the
				// first row is selected, or with an empty result m_selectedID stays -9999 and
				// clicks stay ignored.
				setSelected(m_selectedID);
			}
			else
			{
				m_selectedRow = 0;
				m_selectedID = -9999;
				if(m_selectedTable.row_count() > 0)
				{
					m_selectedInTable = true;
					m_table.setRowSelectionInterval(m_selectedRow,m_selectedRow);
					// Lowered only after the row is selected, so this programmatic selection does
					// not trigger a second broadcast through valueChanged.
					m_ignoreTableSelection = false;
					m_selectedID = m_selectedTable.getInt(m_selectedRow,m_columnIndexID);
	
					//try to scroll to first!
					try
					{
						m_table.scrollRectToVisible(new Rectangle(m_table.getCellRect(m_selectedRow,0,true)));
					}
					catch(Exception e) {}
				}
			}
			
			//notify the listeners
			m_listener.broadcast(this,null);
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}		
	}

	/**
	 * This programatically selects an ID in the table. If the ID is not found,
	 * the table selection is cleared.
	 * @param selectedID
	 */
	public void setSelected(int selectedID)
	{
		try
		{
			m_selectedID = selectedID;
			m_selectedInTable = false;
			// Linear scan of the filtered table for the first row holding the requested ID.
			for(int row = 0; row < m_selectedTable.row_count(); row++)
			{
				int id = m_selectedTable.getInt(row,m_columnIndexID);
				if(id == selectedID)
				{
					m_selectedRow = row;
					m_selectedInTable = true;
					m_ignoreTableSelection = true;
					m_table.setRowSelectionInterval(m_selectedRow,m_selectedRow);
					scrollToSelected();
					m_ignoreTableSelection = false;
					// Pushing the counter past the loop bound ends the scan after the first match.
					row = 10000000; //force break!
				}
			}
			// When the ID is not found, the selection is cleared, but m_selectedID keeps the
			// requested value and m_selectedRow keeps its previous row.
			if(m_selectedInTable == false)
			{
				m_ignoreTableSelection = true;
				m_table.clearSelection();
				m_ignoreTableSelection = false;
			}
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}		
	}
	
	public int selected()
	{
		// May be -9999, or an ID absent from the table after setSelected failed to find it.
		return m_selectedID;
	}

	//get selected ID after the offset has been added (example: offset = -1 this would be the previous row
	//in the filtered table!) The offset can wrap around the data, so watch out!
	public int selected(int offset)
	{
		try
		{
			// Only one wrap is applied. With 10 rows, row 0 and offset -1 gives row 9, and row 9
			// and offset 2 gives row 1. Offsets should stay within one table length.
			int row = m_selectedRow + offset;
			if(row < 0)                        row += m_selectedTable.row_count();
			if(row >= m_selectedTable.row_count()) row -= m_selectedTable.row_count();
			return m_selectedTable.getInt(row,m_columnIndexID);
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
			return m_selectedID;
    	}		
	}

	protected void scrollToSelected()
	{
		try
		{
			// Scroll failures are swallowed, so a selection change never fails just because
			// scrolling did.
			m_table.scrollRectToVisible(new Rectangle(m_table.getCellRect(m_selectedRow,0,true)));
		}
		catch(Exception e) {}
	}
	
	public int goToPrevious()
	{
		try
		{
			// The skip interval is read from m_skipText via Tools_Widget.extractInteger before
			// delegating.
			int skip = Tools_Widget.extractInteger(m_skipText,1,1,100);
			return goToPrevious(skip);
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		return -9999;
    	}		
	}

	//return the ID of the row we have moved to
	public int goToPrevious(int skip)
	{
		try
		{
			if(m_selectedTable.row_count() < 1) return -9999;
			
			// Going before row 0 jumps to the last row rather than wrapping by the remainder. With
			// 10 rows, row 1 and skip 3 lands on row 9.
			m_selectedRow -= skip;
			if(m_selectedRow < 0) m_selectedRow = m_selectedTable.row_count() - 1;
			
			m_selectedID = m_selectedTable.getInt(m_selectedRow,m_columnIndexID);
			
System.out.println(String.format("goToPrevious(): %d  %d",m_selectedRow,m_selectedID));
			
			// The flag is raised so valueChanged does not broadcast this move; the new ID is
			// returned to the caller instead.
			m_ignoreTableSelection = true;
			m_table.setRowSelectionInterval(m_selectedRow,m_selectedRow);
			scrollToSelected();
			m_ignoreTableSelection = false;
			return m_selectedID;
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		return -9999;
    	}		
	}

	public int goToNext()
	{
		try
		{
			int skip = Tools_Widget.extractInteger(m_skipText,1,1,100);
			return goToNext(skip);
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		return -9999;
    	}		
	}

	public int goToNext(int skip)
	{
		try
		{
			if(m_selectedTable.row_count() < 1) return -9999;
			
			m_selectedRow += skip;
			// Going past the end jumps to row 0 rather than wrapping by the remainder. With 10
			// rows, row 8 and skip 3 lands on row 0, not row 1.
			if(m_selectedRow >= m_selectedTable.row_count()) m_selectedRow = 0;
			
			m_selectedID = m_selectedTable.getInt(m_selectedRow,m_columnIndexID);
			
			m_ignoreTableSelection = true;
			m_table.setRowSelectionInterval(m_selectedRow,m_selectedRow);
			scrollToSelected();
			m_ignoreTableSelection = false;
			return m_selectedID;
		}
		catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		return -9999;
    	}		
	}

	//fill the sort and filter combos with the column names of the current table
	protected void loadColumns()
	{
		try
		{
			IDatabaseConnection db = RefractionStaticsProject.singleton().geometryDatabase();
			// Every combo gets the same column list from the geometry database, so any column can
			// be used for sorting or filtering.
			ArrayList<String> list = db.listOfColumnNames(m_tableName);
			m_priSortCombo.setStringArray(list);
			m_secSortCombo.setStringArray(list);
			
			for(FilterWrapper w : FilterList) w.FilterCombo.setStringArray(list);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
		
	@Override public void itemStateChanged(ItemEvent e){}

	//##################################################################################
	//# Code to make the widget do something
	//##################################################################################

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == m_reloadButton)
			{
	        	loadColumns();
				return;
			}

			// Apply reruns the query and restarts at the first row of the new result.
			if(e.getSource() != m_applyButton) return;
			apply(false);
		}
		catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}
	}
}
